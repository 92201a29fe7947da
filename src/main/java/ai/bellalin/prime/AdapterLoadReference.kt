/*
 * Makes an InterstitialAdManager's loadAdapter callable as a suspend function object, forwarding
 * the configuration and adapter and returning its Boolean result.
 */
package ai.bellalin.prime

import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter

class AdapterLoadReference(private val receiver: InterstitialAdManager) {
    suspend operator fun invoke(adapterAdConfiguration: AdapterAdConfiguration,
                       adapter: BellalinBaseInterstitialAdapter): Boolean {
        return receiver.loadAdapter(adapterAdConfiguration, adapter)
    }
}
