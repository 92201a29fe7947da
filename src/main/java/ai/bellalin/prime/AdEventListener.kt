package ai.bellalin.prime

import ai.bellalin.ads.ImpressionData
import ai.bellalin.ads.BellalinAdRequestStatus
import java.util.HashMap

/** Generic listener to receive different ad events of a particular ad. This is the base class for all ad event listeners. */
open class AdEventListener<T> {

    /** Called when an ad is successfully loaded. */
    open fun onAdLoadSucceeded(ad: T) {
    }

    /** Called when an ad fails to load. */
    open fun onAdLoadFailed(ad: T, status: BellalinAdRequestStatus) {
    }

    /** Called when an ad is clicked. */
    open fun onAdClicked(ad: T, params: HashMap<String, Any>) {
    }

    /** Called when an ad impression is recorded. */
    open fun onAdImpression(ad: T, impressionData: ImpressionData? = null) {
    }

    /** Called when the user leaves the parent application through an ad. */
    open fun onUserLeftApplication(ad: T) {
    }

    /** Called when an ad is displayed. */
    open fun onAdDisplayed(ad: T) {
    }

    /** Called when an ad is dismissed. */
    open fun onAdDismissed(ad: T) {
    }

    /** Called when an ad fails to display. */
    open fun onAdDisplayFailed(ad: T) {
    }

    /** Called when the user earns a reward; [rewards] may be null. */
    open fun onRewardsUnlocked(ad: T, rewards: Map<Any, Any>?) {
    }
}
