/*
 * Banner adapter base. Its listener and error code are nullable fields that start as null, and
 * subclasses must supply a banner view, which may be null.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.BellalinAdRequestStatus
import android.view.View

abstract class BellalinBaseBannerAdapter : BellalinBaseAdAdapter<BellalinBannerAdapterListener> {

    override var adapterListener: BellalinBannerAdapterListener? = null
    override var errorCode: BellalinAdRequestStatus? = null

    abstract fun getBannerView(): View?
}
