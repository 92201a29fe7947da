/*
 * Supplies a new empty mutable list that ListFieldSerializer uses for adapters.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.core.ValueSupplier

internal class AdaptersListSupplier : ValueSupplier<List<MediationServerConfig.Adapters>> {
    override fun get(): List<MediationServerConfig.Adapters> {
        return mutableListOf()
    }
}
