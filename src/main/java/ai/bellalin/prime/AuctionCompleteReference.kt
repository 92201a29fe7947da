package ai.bellalin.prime

import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter

/**
 * Lets auctionComplete on the held manager be called like a function value.
 */
internal class AuctionCompleteReference(private val receiver: BannerPostBidManager) {
    suspend operator fun invoke(bidderResponse: PassiveBidders.PassiveBidderAdapters<BellalinBaseBannerAdapter>) =
        receiver.auctionComplete(bidderResponse)
}
