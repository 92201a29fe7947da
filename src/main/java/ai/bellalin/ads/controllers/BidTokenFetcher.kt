/*
 * Turns an adapter's callback-based bid request into a suspending call. fetchBid stays suspended
 * until the adapter reports back, then resumes with the Base64-encoded token on success or null on
 * failure, and logs either outcome against the line item's network config.
 */
package ai.bellalin.ads.controllers

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.core.Logger
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter
import ai.bellalin.sdk.adapters.BellalinBidListener

import android.util.Base64

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class BidTokenFetcher {

    companion object {
        private val TAG: String = BidTokenFetcher::class.java.simpleName
    }

    suspend fun fetchBid(hbAdapter: BellalinBaseSDKAdapter, adapterConfig: AdapterSdkConfiguration): String? {
        return suspendCancellableCoroutine { continuation ->
            hbAdapter.getBidRequest(adapterConfig, object : BellalinBidListener {
                // With Base64.DEFAULT the encoded text is wrapped every 76 characters and ends
                // with a newline, and the input bytes are the token in UTF-8.
                override fun onBidReceived(bidToken: String) {
                    Logger.log(
                        TAG,
                        "Successfully bidToken fetched for lineItem ${adapterConfig.mNetworkConfig}",
                    )
                    // The token is handed on Base64-encoded
                    continuation.resume(String(Base64.encode(bidToken.toByteArray(), Base64.DEFAULT), Charsets.UTF_8))
                }

                override fun onBidFailed(error: BellalinAdRequestStatus) {
                    Logger.log(
                        TAG,
                        "Failed to get bidToken for lineItem ${adapterConfig.mNetworkConfig} due to ${error.message}",
                    )
                    // Failure resumes with null rather than throwing, so callers must read null as
                    // no bid.
                    continuation.resume(null)
                }

            })
        }
    }

}
