/*
 * Supplies a new empty mutable list for serializing hbNetworks.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.core.ValueSupplier

internal class StringListSupplier : ValueSupplier<List<String>> {
    override fun get(): List<String> {
        return mutableListOf()
    }
}
