/*
 * Splash ad listener whose display and dismiss callbacks are empty overrides.
 */
package ai.bellalin.ads.listeners

import ai.bellalin.ads.BellalinSplash
import ai.bellalin.prime.AdEventListener

/**
 * Events specific to [BellalinSplash]
 */
public open class BellalinSplashAdListener : AdEventListener<BellalinSplash>() {
    override fun onAdDisplayed(ad: BellalinSplash) {
        //stub
    }

    /**
     * Does nothing here; subclasses override to react on dismissal.
     */
    override fun onAdDismissed(ad: BellalinSplash) {
        //stub
    }

}
