/*
 * Interstitial adapter base. Its nullable listener and error code start as null, and subclasses
 * implement show and report readiness through isReady.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.BellalinAdRequestStatus

abstract class BellalinBaseInterstitialAdapter : BellalinBaseAdAdapter<BellalinInterstitialAdapterListener> {

    override var adapterListener: BellalinInterstitialAdapterListener? = null
    override var errorCode: BellalinAdRequestStatus? = null

    abstract fun show()

    abstract fun isReady(): Boolean

}
