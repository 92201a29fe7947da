/*
 * Native adapter base. Its listener and error code are nullable and start as null, and subclasses
 * build the ad view from an AdViewConfiguration, possibly returning null.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.BellalinAdRequestStatus
import android.view.View

abstract class BellalinBaseNativeAdapter : BellalinBaseAdAdapter<BellalinNativeAdapterListener> {

    override var adapterListener: BellalinNativeAdapterListener? = null
    override var errorCode: BellalinAdRequestStatus? = null

    abstract fun getNativeAdView(adViewConfiguration: AdViewConfiguration): View?

}
