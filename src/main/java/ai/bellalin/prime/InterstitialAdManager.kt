/*
 * Loads and shows one interstitial ad per server response. After the base manager handles the
 * response, ads with a line item but no markup become post-bid items raced through PosBidFlow;
 * otherwise the server's chosen ad is loaded on the SSWB path. Both paths load through
 * loadAdapter, which turns the adapter's callback-based load into a suspending Boolean and writes
 * state, latencies and trackers into the shared adapterStates map. finishAuction keeps a loaded
 * winner or falls back, and onAuctionExpired times out bidders still loading and invalidates every
 * adapter except a loaded winner.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound
import ai.bellalin.ads.BellalinAdRequestStatus.AuctionNoFill
import ai.bellalin.ads.BellalinAdRequestStatus.AuctionTimeOut
import ai.bellalin.ads.BellalinAdRequestStatus.NoFill
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.ads.core.protocol.BellalinAdResponse.AdTrackerType
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.Logger
import ai.bellalin.prime.PosBidFlow.PBItem
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener
import android.content.Context
import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class InterstitialAdManager(context: Context, mediationServerConfig: MediationServerConfig, listener: InterstitialManagerCallbacks) :
    BaseAdManager(context, mediationServerConfig, listener) {
    private val tag = InterstitialAdManager::class.java.simpleName
    /**
     * The adapter that isReady, showAd and releaseAd act on, and the gate for forwarding display
     * callbacks to the listener; finishAuction resets it to null when the winner did not load.
     */
    var currentAdapter: BellalinBaseInterstitialAdapter? = null
    /**
     * Kept after the auction starts so onAuctionExpired can walk its items; it is reset there but
     * never cleared.
     */
    private var postBidAuction: PosBidFlow<BellalinBaseInterstitialAdapter>? = null
    var winnerItem: PBItem<BellalinBaseInterstitialAdapter>? = null
    /**
     * Values are weak references, so this map does not keep a listener alive; it is emptied in
     * onAuctionExpired.
     */
    var adapterListeners: MutableMap<BellalinBaseInterstitialAdapter, WeakReference<BellalinInterstitialAdapterListener>> = HashMap()

    interface InterstitialManagerCallbacks : BaseAdManager.AdListener {
        // Called by both the SSWB and post-bid paths once a loaded adapter is stored in
        // currentAdapter.
        fun onInterstitialLoaded()
    }

    override fun getAdType() = AdType.INTERSTITIAL

    override fun isReady(): Boolean {
        return currentAdapter?.isReady() ?: false
    }

    // HB adapters use the ad's own timeout, falling back to the configured adapter timeout
    override fun getRenderTimeout(adapter: BellalinBaseAdAdapter<*>) =
        if (adapterStates[adapter]?.isHbAdapter == true)
            /**
             * The ad's own timeout wins; only when it is null is the hbAdapterMap entry for the
             * ad's networkId used, and that entry must exist with a timeout.
             */
            currentAd!!.timeout
                ?: mediationServerConfig.hbAdapterMap!![currentAd!!.networkId]!!.timeout!! else
            clientConfig.interstitial!!.s2sRenderTimeOut

    override fun releaseAd() {
        currentAdapter?.let { invalidateAdapter(it) }
    }

    /**
     * Keeps only ads with a lineItemId and no adm. For example, ads [adm set], [lineItemId null]
     * and [lineItemId set, adm null] yield at most one item, and none if the factory returns no
     * adapter. Each item's adapter name, meta and timeout come from pbAdapterMap for the ad's
     * networkId.
     */
    private fun buildBidItems(adResponse: BellalinAdResponse): ArrayList<PBItem<BellalinBaseInterstitialAdapter>> {
        val pbItems = ArrayList<PBItem<BellalinBaseInterstitialAdapter>>()
        adResponse.ads.filter { it.lineItemId != null && it.adm == null }.forEach { ad ->
            val adapterAdConfig = AdapterAdConfiguration(
                context = context,
                mAdFormat = AdType.INTERSTITIAL,
                mLineItemConfig = ad.lineItemMeta!!,
                mLineItemId = ad.lineItemId!!,
                tpName = mediationServerConfig.pbAdapterMap!![ad.networkId]!!.adapterName!!,
                adSize = adRequest!!.adSize,
                sdkAdapterConfig = mediationServerConfig.pbAdapterMap!![ad.networkId]!!.adapterMeta
            )
            val adapter = AdapterFactory.getInterstitialAdapter(adapterAdConfig)
            adapter?.let {
                // Registered before any load, because loadAdapter's updates go through
                // adapterStates[adapter]?. and do nothing when no entry exists.
                adapterStates[it] = InternalAdapterInfo(adTrackers = ad.adTrackers)
                // The item carries the network timeout, a reference to loadAdapter and the shared
                // state map, so the flow can load each bidder itself.
                pbItems.add(
                    PBItem(
                        adapterAdConfig,
                        it,
                        mediationServerConfig.pbAdapterMap!![ad.networkId]!!.timeout!!,
                        ::loadAdapter,
                        adapterStates
                    )
                )
            }
        }
        return pbItems
    }

    private suspend fun startPostBidFlow(pbAdaptersList: ArrayList<PBItem<BellalinBaseInterstitialAdapter>>) {
        val postBidCollector = PosBidFlow(pbAdaptersList, clientConfig.interstitial!!.windowBatchSize)
        // Stored before the auction starts so an expiry during the auction can still reach its
        // items; finishAuction is the callback for the winner.
        postBidAuction = postBidCollector
        logMessage("PostBidFlow started")
        postBidCollector.startAuction(::finishAuction)
    }

    private suspend fun startSswbFlow(adResponse: BellalinAdResponse) {
        logMessage("SSWB flow started")
        // A null configuration ends the flow with no listener callback.
        val adapterConfig = getAdapterConfiguration() ?: return
        // With no adapter for the network, the publisher gets AuctionNoFill while AdapterNotFound
        // is what gets cancelled and reported.
        val adapter = AdapterFactory.getInterstitialAdapter(adapterConfig) ?: run {
            listener.onAdRequestFailed(AuctionNoFill)
            cancelAdapter(status = AdapterNotFound(adapterConfig.mTPName))
            reportNoFill(AdapterNotFound(adapterConfig.mTPName))
            return
        }
        startRenderTimeout(adapter)
        // Ads served by Bellalin itself are S2S, all others come from HB adapters
        val isHbAdapter = adapterConfig.mTPName != "Bellalin"
        adapterStates[adapter] = InternalAdapterInfo(
            isS2SAd = !isHbAdapter,
            isHbAdapter = isHbAdapter,
            adTrackers = currentAd?.adTrackers,
            loadLatency = loadLatency!!,
            auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!
        )
        // The fill tracker goes out before the network load, so it is sent even if the load then
        // fails.
        AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_AD_FILL)
        val loadResult = loadAdapter(adapterConfig, adapter)
        if (loadResult) {
            currentAdapter = adapter
            (listener as InterstitialManagerCallbacks).onInterstitialLoaded()
            cancelAdapter()
        } else {
            // onLoadFailed stores the adapter's own error here; AuctionNoFill covers a missing
            // state entry.
            val errorCode = adapterStates[adapter]?.errorCode ?: AuctionNoFill
            listener.onAdRequestFailed(errorCode)
            cancelAdapter(adapter, errorCode)
        }
    }

    /**
     * Suspends until the adapter calls onLoadSuccess or onLoadFailed and resumes with true or
     * false. The adapter must call exactly one of them once, since a second resume on the same
     * continuation throws. The listener stays attached after loading and forwards display events.
     * networkLatency first holds the start timestamp and is then replaced by the elapsed time,
     * e.g. started at 1000 and succeeded at 1450 gives 450.
     */
    internal suspend fun loadAdapter(adapterConfig: AdapterAdConfiguration, adapter: BellalinBaseInterstitialAdapter): Boolean =
        suspendCancellableCoroutine<Boolean> { continuation ->
            val adapterListener = object : BellalinInterstitialAdapterListener {
                override fun onLoadSuccess() {
                    logMessage("load success")
                    adapterStates[adapter]?.adapterState = LoadState.LOADED
                    adapterStates[adapter]?.networkLatency =
                        SystemClock.elapsedRealtime() - adapterStates[adapter]?.networkLatency!!
                    AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_NETWORK_FILL)
                    continuation.resume(true)
                }

                override fun onLoadFailed(errorCode: AdapterAdRequestStatus) {
                    logMessage("load failure")
                    adapterStates[adapter]?.adapterState = LoadState.FAILED
                    adapterStates[adapter]?.networkLatency =
                        SystemClock.elapsedRealtime() - adapterStates[adapter]?.networkLatency!!
                    // The drop reason is the error's class name, and the descriptor is its
                    // message.
                    adapterStates[adapter]?.dropReason = errorCode.javaClass.simpleName
                    adapterStates[adapter]?.dropDescriptor = errorCode.message
                    adapterStates[adapter]?.errorCode = errorCode
                    AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_NETWORK_NO_FILL)
                    continuation.resume(false)
                }

                override fun onAdClicked() {
                    // Forwarding checks only that some adapter is current, not that it is this
                    // one; clicks pass an empty map.
                    currentAdapter?.let {
                        AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_CLICK)
                        listener.onAdClicked(HashMap())
                    }
                }

                override fun onAdDisplayed() {
                    currentAdapter?.let { listener.onAdDisplayed() }
                }

                override fun onAdUserLeftApplication() {
                    currentAdapter?.let { listener.onUserLeftApplication() }
                }

                override fun onAdImpression() {
                    currentAdapter?.let {
                        // Measured from the request start, so it includes the auction and load
                        // time as well as the display.
                        adapterStates[adapter]?.renderLatency =
                            SystemClock.elapsedRealtime() - requestStartTime!!
                        AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_IMPRESSION)
                        listener.onAdImpression()
                    }
                }

                override fun onAdDismissed() {
                    currentAdapter?.let { listener.onAdDismissed() }
                }

                override fun onAdDisplayFailed() {
                    currentAdapter?.let { listener.onAdDisplayFailed() }
                }
            }
            // Recorded so onAuctionExpired can drop every listener in one call.
            adapterListeners[adapter] = WeakReference(adapterListener)
            adapterStates[adapter]?.adapterState = LoadState.LOADING
            // Must be set before load, because both load callbacks subtract this timestamp through
            // a non-null assertion.
            adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime()
            AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_NETWORK_LOAD)
            adapter.load(adapterConfig, adapterListener)
            logMessage("load started")
        }

    /**
     * The base manager runs first, then items are built. Post-bid items take priority; with none,
     * a null currentAd means NoFill, and otherwise the single ad goes through SSWB.
     */
    override suspend fun handleAdResponse(adRequest: AdRequest, adResponse: BellalinAdResponse, loadLatency: Long) {
        super.handleAdResponse(adRequest, adResponse, loadLatency)
        val pbItems = buildBidItems(adResponse)
        startAuction()
        if (pbItems.isNotEmpty()) {
            startPostBidFlow(pbItems)
        } else if (currentAd == null) {
            listener.onAdRequestFailed(NoFill)
            reportNoFill(NoFill)
        } else {
            startSswbFlow(adResponse)
        }
    }

    /**
     * Order matters on success: currentAdapter is assigned before onAuctionExpired, so the loaded
     * winner is spared from invalidation. The latencies and fill tracker are recorded, losers are
     * reported, and only then is the publisher told.
     */
    internal suspend fun finishAuction(winnerAdapterItem: PBItem<BellalinBaseInterstitialAdapter>) {
        logMessage("PB auction complete")
        // The winner is kept as currentAdapter only when it loaded. The else branch clears it, then
        // either reports no fill or falls back to SSWB, which sets it on success.
        currentAdapter = winnerAdapterItem.adapter
        logMessage("Final callback to pub given")
        val adapterState = adapterStates[currentAdapter!!]
        if (adapterState?.adapterState == LoadState.LOADED) {
            adapterState.auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!
            adapterState.loadLatency = loadLatency!!
            AdEventReporter.sendTracker(adapterState, AdTrackerType.TRACKER_AD_FILL)
            reportBidLoss()
            onAuctionExpired()
            startAuction()
            (listener as InterstitialManagerCallbacks).onInterstitialLoaded()
        } else {
            // Cleared before onAuctionExpired, so every post-bid item, including this winner, is
            // invalidated.
            currentAdapter = null
            onAuctionExpired()
            startAuction()
            if (currentAd == null) {
                listener.onAdRequestFailed(AuctionNoFill)
                reportNoFill(AuctionNoFill)
            } else {
                // The fallback reads the base manager's stored response, since this callback
                // receives no response.
                startSswbFlow(bellalinAdResponse)
            }
        }
    }

    /**
     * Always drops the adapter listeners; the rest runs only once a post-bid flow exists.
     */
    override fun onAuctionExpired() {
        logMessage("Cancelling Passive Bidder flow")
        adapterListeners.clear()
        postBidAuction?.let { pbAuction ->
            // bidders still loading are marked as timed out
            pbAuction.mListOfPBItems.filter { adapterStates[it.adapter]?.adapterState == LoadState.LOADING }.forEach { item ->
                adapterStates[item.adapter]?.run {
                    adapterState = LoadState.FAILED
                    dropReason = AuctionTimeOut.javaClass.simpleName
                    dropDescriptor = bellalinAdResponse.auctionTimeoutSource
                    // Turns the stored start timestamp into elapsed time, as the load callbacks
                    // do.
                    networkLatency = SystemClock.elapsedRealtime() - networkLatency!!
                    errorCode = AuctionTimeOut
                    AdEventReporter.sendTracker(adapterStates[item.adapter], AdTrackerType.TRACKER_NETWORK_NO_FILL)
                }
            }
            // Every bidder but a loaded winner is invalidated, so only that winner survives the
            // auction.
            pbAuction.mListOfPBItems.filter { it.adapter != currentAdapter || adapterStates[it.adapter]?.adapterState != LoadState.LOADED }.forEach {
                invalidateAdapter(it.adapter)
            }
            // Resets the flow so the auction's items are not processed again by this flow.
            pbAuction.reset()
        }
    }

    /**
     * Does nothing when no adapter is current, so callers check isReady first.
     */
    fun showAd() {
        currentAdapter?.show()
    }

    fun logMessage(msg: String) {
        Logger.log("AWInterstitialManager", msg)
    }

    companion object {
        @JvmStatic
        private fun noOp() {}

        @JvmStatic
        @VisibleForTesting
        fun noOpForTesting() {
        }
    }
}
