/*
 * Supplies a new empty mutable list that ListFieldSerializer uses for adUnits.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.core.ValueSupplier

internal class AdUnitsListSupplier : ValueSupplier<List<MediationServerConfig.AdUnits>> {
    override fun get(): List<MediationServerConfig.AdUnits> {
        // Each call builds a new list, so results are never shared.
        return mutableListOf()
    }
}
