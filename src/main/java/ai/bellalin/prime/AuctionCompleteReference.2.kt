package ai.bellalin.prime

import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter

/**
 * Callable wrapper that passes passive bidders to InterstitialAdManager.auctionComplete.
 */
class AuctionCompleteReference(private val receiver: InterstitialAdManager) {
    suspend operator fun invoke(passiveBidders: PassiveBidders.PassiveBidderAdapters<BellalinBaseInterstitialAdapter>) {
        receiver.auctionComplete(passiveBidders)
    }
}
