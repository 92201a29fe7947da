package ai.bellalin.ads.listeners

import ai.bellalin.ads.BellalinBanner
import ai.bellalin.prime.AdEventListener

/**
 * Events specific to [BellalinBanner]
 */
public open class BellalinBannerAdListener : AdEventListener<BellalinBanner>() {
    /**
     * Called when this [ad] expands.
     */
    public open fun onAdExpanded(ad: BellalinBanner) {
        //stub
    }

    /**
     * Called when this [ad] collapses.
     */
    public open fun onAdCollapsed(ad: BellalinBanner) {
        //stub
    }
}
