package ai.bellalin.prime

import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter

/**
 * Holds a manager so its loadAdapter can be passed around and called like a function.
 */
internal class LoadAdViaAdapterReference(private val receiver: BannerPostBidManager) {
    suspend operator fun invoke(adConfiguration: AdapterAdConfiguration,
                                adapter: BellalinBaseBannerAdapter
    ) = receiver.loadAdapter(adConfiguration, adapter)
}
