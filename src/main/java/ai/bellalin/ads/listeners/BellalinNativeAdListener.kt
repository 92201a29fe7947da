/*
 * Native ad listener whose display and dismiss callbacks are empty overrides.
 */
package ai.bellalin.ads.listeners

import ai.bellalin.ads.BellalinNative
import ai.bellalin.prime.AdEventListener

/**
 * Events specific to [BellalinNative]
 */
public open class BellalinNativeAdListener: AdEventListener<BellalinNative>() {
    /**
     * Does nothing here; subclasses override to react.
     */
    override fun onAdDisplayed(ad: BellalinNative) {
        //stub
    }

    override fun onAdDismissed(ad: BellalinNative) {
        //stub
    }
}
