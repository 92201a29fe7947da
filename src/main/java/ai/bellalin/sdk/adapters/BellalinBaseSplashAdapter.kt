/*
 * Splash adapter base. Its listener and error code are nullable and start as null, and subclasses
 * build the splash view from an AdViewConfiguration, possibly returning null.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.BellalinAdRequestStatus
import android.view.View

abstract class BellalinBaseSplashAdapter : BellalinBaseAdAdapter<BellalinSplashAdapterListener> {

    override var adapterListener: BellalinSplashAdapterListener? = null
    override var errorCode: BellalinAdRequestStatus? = null

    abstract fun getSplashAdView(adViewConfiguration: AdViewConfiguration): View?

}
