package ai.bellalin.ads.listeners

import ai.bellalin.ads.BellalinInterstitial
import ai.bellalin.prime.AdEventListener

/**
 * Events specific to [BellalinInterstitial]
 */
public open class BellalinInterstitialAdListener : AdEventListener<BellalinInterstitial>() {
    /**
     * Called when this [ad] is displayed.
     */
    public override fun onAdDisplayed(ad: BellalinInterstitial) {
        //stub
    }

    /**
     * Called when this [ad] is dismissed.
     */
    public override fun onAdDismissed(ad: BellalinInterstitial) {
        //stub
    }

    /**
     * Called when this [ad] fails to display.
     */
    public override fun onAdDisplayFailed(ad: BellalinInterstitial) {
        //stub
    }

    /**
     * Called when the user earns a reward; [rewards] may be null.
     */
    public override fun onRewardsUnlocked(ad: BellalinInterstitial, rewards: Map<Any, Any>?) {
        //stub
    }
}
