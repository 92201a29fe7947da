/*
 * Callbacks an adapter uses to report the load outcome and ad events: click, impression, the user
 * leaving the app, display and dismissal.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.BellalinAdRequestStatus

interface BellalinBaseAdapterListener {
    fun onLoadSuccess()
    fun onLoadFailed(errorCode: BellalinAdRequestStatus.AdapterAdRequestStatus)
    fun onAdClicked()
    fun onAdImpression()
    fun onAdUserLeftApplication()
    fun onAdDisplayed()
    fun onAdDismissed()
}
