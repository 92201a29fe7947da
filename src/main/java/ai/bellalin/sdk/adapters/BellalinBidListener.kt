/*
 * Receives a bid token on success or a request status on failure.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.BellalinAdRequestStatus

interface BellalinBidListener {
    fun onBidReceived(bidToken: String)
    fun onBidFailed(error : BellalinAdRequestStatus)
}
