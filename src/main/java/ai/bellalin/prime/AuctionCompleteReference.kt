package ai.bellalin.prime

import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter

/**
 * Lets the auction-complete member of the held manager be called like a function value: the
 * banner's onAuctionComplete, or InterstitialAdManager.finishAuction for passive bidders.
 */
internal class AuctionCompleteReference private constructor(private val receiver: BaseAdManager) {
    constructor(receiver: BannerPostBidManager) : this(receiver as BaseAdManager)
    constructor(receiver: InterstitialAdManager) : this(receiver as BaseAdManager)

    @JvmName("invokeBanner")
    suspend operator fun invoke(bidderResponse: PosBidFlow.PBItem<BellalinBaseBannerAdapter>) =
        (receiver as BannerPostBidManager).onAuctionComplete(bidderResponse)
    suspend operator fun invoke(passiveBidders: PosBidFlow.PBItem<BellalinBaseInterstitialAdapter>) {
        (receiver as InterstitialAdManager).finishAuction(passiveBidders)
    }
}
