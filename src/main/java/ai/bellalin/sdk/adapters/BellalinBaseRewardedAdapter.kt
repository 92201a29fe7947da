/*
 * Rewarded adapter base with the same shape as the interstitial one: a nullable listener and error
 * code starting as null, plus show and isReady.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.BellalinAdRequestStatus

abstract class BellalinBaseRewardedAdapter: BellalinBaseAdAdapter<BellalinRewardedAdapterListener> {
    override var adapterListener: BellalinRewardedAdapterListener? = null
    override var errorCode: BellalinAdRequestStatus? = null

    abstract fun show()

    abstract fun isReady(): Boolean
}
