/*
 * Runs the banner load after a mediation response arrives, choosing between a post-bid race and a
 * single-adapter load. Ads without markup become post-bid items that a PosBidFlow loads, each
 * through loadAdapter, with onAuctionComplete as its callback. When there are no such items, or
 * the winning item did not load, the manager calls startAuction and loads one adapter through
 * runSingleAdapterFlow. adapterStates, shared with the flow, holds each adapter's load state,
 * latencies and error code, which the trackers report. currentAdapter holds the loaded or winning
 * adapter, and clicks, impressions and similar ad events reach the listener only while it is set.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.ads.BellalinAdRequestStatus.AuctionNoFill
import ai.bellalin.ads.BellalinAdRequestStatus.AuctionTimeOut
import ai.bellalin.ads.BellalinAdRequestStatus.NoFill
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.ads.core.protocol.BellalinAdResponse.AdTrackerType
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.Logger
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter
import android.content.Context
import android.os.SystemClock
import android.view.View
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class BannerPostBidManager(
    context: Context,
    mediationServerConfig: MediationServerConfig,
    listener: BannerViewListener
) : BaseAdManager(context, mediationServerConfig, listener) {
    private val tag = BannerPostBidManager::class.java.simpleName
    /**
     * Null until a post-bid flow starts. onAuctionExpired reads its items and resets it, and
     * leaves it alone when no flow was started.
     */
    private var postBidAuction: PosBidFlow<BellalinBaseBannerAdapter>? = null
    /**
     * Set to the loaded or winning adapter. onAuctionComplete clears it when the winner did not
     * load, which makes onAuctionExpired invalidate every post-bid item.
     */
    public var currentAdapter: BellalinBaseBannerAdapter? = null
    override fun getAdType(): AdType = AdType.BANNER
    /**
     * Always reports ready; no load state is checked.
     */
    override fun isReady(): Boolean = true
    override fun releaseAd() {
        currentAdapter?.let {
            currentAdapter = it
        }
    }

    /**
     * An adapter flagged isHbAdapter in adapterStates uses the current ad's own timeout, falling
     * back to the hbAdapterMap timeout for that ad's network. Any other adapter, including one
     * with no adapterStates entry, uses the banner s2sRenderTimeOut. The header-bidding branch
     * requires currentAd to be set.
     */
    override fun getRenderTimeout(adapter: BellalinBaseAdAdapter<*>): Long {
        val internalAdapterInfo = adapterStates[adapter]
        if (internalAdapterInfo != null && internalAdapterInfo.isHbAdapter) {
            return currentAd!!.timeout
                ?: mediationServerConfig.hbAdapterMap?.get(currentAd!!.networkId)!!.timeout!!
        } else {
            return clientConfig.banner!!.s2sRenderTimeOut
        }
    }

    /**
     * This method is invoked on the event when an ad response is received and adapter will initiate post-bids
     * @param adRequest  Ad request
     * @param adResponse Ad response that can include more than 1 ads
     */
    override suspend fun handleAdResponse(
        adRequest: AdRequest, adResponse: BellalinAdResponse, loadLatency: Long
    ) {
        // super runs first, so the base manager has handled the response before any adapter is
        // built.
        super.handleAdResponse(adRequest, adResponse, loadLatency)
        val pbAdaptersList = buildBidItems(adResponse)
        if (pbAdaptersList.isNotEmpty()) {
            startPostBidFlow(pbAdaptersList)
        } else {
            // No post-bid candidates. currentAd is checked only after startAuction returns: null
            // ends the request as NoFill, otherwise one adapter is loaded.
            startAuction()
            if (currentAd == null) {
                listener.onAdRequestFailed(NoFill)
                reportNoFill(NoFill)
                return
            }
            runSingleAdapterFlow(adResponse)
        }
    }

    interface BannerViewListener : BaseAdManager.AdListener {
        fun onBannerReady(view: View)
        fun onBannerExpanded(view: View)
        fun onBannerCollapsed(view: View)
    }

    /**
     * Only ads with a null adm become items. Each item takes its adapter name, meta and pbTimeOut
     * from the pbAdapterMap entry for the ad's network, so that entry must exist.
     */
    private fun buildBidItems(adResponse: BellalinAdResponse): ArrayList<PosBidFlow.PBItem<BellalinBaseBannerAdapter>> {
        val pbAdaptersList = ArrayList<PosBidFlow.PBItem<BellalinBaseBannerAdapter>>()
        adResponse.ads
            .filter { it.adm == null }
            .forEach { ad ->
                //PB adapters
                val adapterAdConfiguration =
                    AdapterAdConfiguration(
                        context = context,
                        mAdFormat = getAdType(),
                        mLineItemConfig = ad.lineItemMeta!!,
                        mLineItemId = ad.lineItemId!!,
                        tpName = mediationServerConfig.pbAdapterMap?.get(ad.networkId)!!.adapterName!!,
                        adSize = adRequest!!.adSize,
                        sdkAdapterConfig = mediationServerConfig.pbAdapterMap?.get(ad.networkId)!!.adapterMeta
                    )
                // When the factory returns null the ad is skipped without notice, so the list can
                // be shorter than the number of markup-less ads. Each created adapter is
                // registered in adapterStates before its item is built, and the item shares that
                // same map.
                AdapterFactory.getBannerAdapter(adapterAdConfiguration)?.let { adapter ->
                    adapterStates[adapter] = InternalAdapterInfo(adTrackers = ad.adTrackers)
                    pbAdaptersList.add(
                        PosBidFlow.PBItem(
                            adapterConfig = adapterAdConfiguration,
                            adapter = adapter,
                            pbTimeOut = mediationServerConfig.pbAdapterMap?.get(ad.networkId)!!.timeout!!,
                            loadAdapter = ::loadAdapter,
                            mAdapterMap = adapterStates
                        )
                    )

                }
            }
        return pbAdaptersList
    }

    private suspend fun startPostBidFlow(pbAdaptersList: ArrayList<PosBidFlow.PBItem<BellalinBaseBannerAdapter>>) {
        // The flow receives the items and the banner windowBatchSize. It calls loadAdapter per
        // item and reports its pick to onAuctionComplete.
        postBidAuction = PosBidFlow(pbAdaptersList, clientConfig.banner!!.windowBatchSize)
        logMessage("PostBidFlow started")
        postBidAuction!!.startAuction(::onAuctionComplete)
    }

    /**
     * Loads the single configured adapter and reports the outcome to the listener. If
     * getAdapterConfiguration returns null, the method returns without notifying anyone.
     */
    private suspend fun runSingleAdapterFlow(adResponse: BellalinAdResponse) {
        getAdapterConfiguration()?.let {
            val adapter = AdapterFactory.getBannerAdapter(it)
            if (adapter == null) {
                listener.onAdRequestFailed(AdapterAdRequestStatus.AdapterNotFound(it.mTPName))
                cancelAdapter(status = AdapterAdRequestStatus.AdapterNotFound(it.mTPName))
                reportNoFill(AdapterAdRequestStatus.AdapterNotFound(it.mTPName))
                return
            }
            // The render timer starts before the adapter is registered or loaded.
            startRenderTimeout(adapter)
            // The "Bellalin" adapter is the server-to-server path; every other named adapter is
            // treated as header bidding, which changes the render timeout chosen in
            // getRenderTimeout.
            val isBellalin = it.mTPName == "Bellalin"
            adapterStates[adapter] = InternalAdapterInfo(
                isHbAdapter = !isBellalin,
                isS2SAd = isBellalin,
                adTrackers = currentAd?.adTrackers,
                loadLatency = loadLatency!!,
                auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!
            )
            // AD_FILL is sent before the network load, so it is counted even if the load then
            // fails.
            AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_AD_FILL)
            // Suspends until the adapter calls onLoadSuccess or onLoadFailed.
            val success = loadAdapter(it, adapter)
            if (success) {
                currentAdapter = adapter
                currentAdapter!!.getBannerView()?.let {
                    // cancelAdapter runs before the view is handed over. A loaded adapter with no
                    // view counts as a failure, using any stored error code.
                    cancelAdapter()
                    (listener as BannerViewListener).onBannerReady(it)
                } ?: run {
                    val errorCode = adapterStates[adapter]?.errorCode
                        ?: AdapterAdRequestStatus.AdapterError("Banner View not available")
                    listener.onAdRequestFailed(errorCode)
                    cancelAdapter(adapter, errorCode)
                }
            } else {
                // A failed load reports the code stored by onLoadFailed, or AuctionNoFill if none
                // was stored.
                val errorCode = adapterStates[adapter]?.errorCode
                    ?: AuctionNoFill
                listener.onAdRequestFailed(errorCode)
                cancelAdapter(adapter, errorCode)
            }
        }
    }

    /**
     * Replaced for an adapter on each load and emptied in onAuctionExpired. The values are weak
     * references, so this map alone does not keep a listener reachable.
     */
    private val adapterListeners = HashMap<BellalinBaseBannerAdapter, WeakReference<BellalinBannerAdapterListener>>()

    /**
     * Bridges the adapter's callback API to a suspend call: the result is true on onLoadSuccess
     * and false on onLoadFailed. The adapter's adapterStates entry is updated along the way and
     * trackers are sent.
     */
    internal suspend fun loadAdapter(
        adapterAdConfiguration: AdapterAdConfiguration,
        adapter: BellalinBaseBannerAdapter
    ): Boolean = suspendCancellableCoroutine { continuation ->

        val adapterListener = object : BellalinBannerAdapterListener {
            // This and the following ad events forward only while some adapter is current. The
            // view comes from currentAdapter, not necessarily from the adapter this listener was
            // made for.
            override fun onAdExpanded() {
                currentAdapter?.let {
                    it.getBannerView()?.let {
                        (listener as BannerViewListener).onBannerExpanded(it)
                    }
                }
            }

            override fun onAdCollapsed() {
                currentAdapter?.let {
                    it.getBannerView()?.let {
                        (listener as BannerViewListener).onBannerCollapsed(it)
                    }
                }
            }

            override fun onLoadSuccess() {
                logMessage("load success")
                adapterStates[adapter]?.adapterState = LoadState.LOADED
                // networkLatency held the start timestamp set before load. Example: start 10,000
                // and success at 10,350 leave 350 ms.
                adapterStates[adapter]?.networkLatency =
                    SystemClock.elapsedRealtime() - adapterStates[adapter]?.networkLatency!!
                AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_NETWORK_FILL)
                continuation.resume(true)
            }

            override fun onLoadFailed(errorCode: AdapterAdRequestStatus) {
                logMessage("load failure Msg: ${errorCode.message}")
                adapterStates[adapter]?.adapterState = LoadState.FAILED
                adapterStates[adapter]?.networkLatency =
                    SystemClock.elapsedRealtime() - adapterStates[adapter]?.networkLatency!!
                // The error's class name and message become the drop reason and descriptor. The
                // code itself is kept for the failure paths in runSingleAdapterFlow.
                adapterStates[adapter]?.dropReason = errorCode.javaClass.simpleName
                adapterStates[adapter]?.dropDescriptor = errorCode.message
                adapterStates[adapter]?.errorCode = errorCode
                AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_NETWORK_NO_FILL)
                continuation.resume(false)
            }

            override fun onAdClicked() {
                currentAdapter?.let {
                    AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_CLICK)
                    // Clicks are reported with an empty extras map.
                    listener.onAdClicked(HashMap<String, Any>())
                }
            }

            override fun onAdImpression() {
                currentAdapter?.let {
                    // Measured from the handled response to the impression.
                    adapterStates[adapter]?.renderLatency =
                        SystemClock.elapsedRealtime() - requestStartTime!!
                    AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_IMPRESSION)
                    listener.onAdImpression()
                }
            }

            override fun onAdUserLeftApplication() {
                currentAdapter?.let {
                    listener.onUserLeftApplication()
                }
            }

            override fun onAdDisplayed() {
                currentAdapter?.let {
                    listener.onAdDisplayed()
                }
            }

            override fun onAdDismissed() {
                currentAdapter?.let {
                    listener.onAdDismissed()
                }
            }
        }
        adapterListeners[adapter] = WeakReference(adapterListener)

        // State and start time are written before load is called, so a callback that arrives
        // during load finds LOADING and a timestamp to subtract from.
        adapterStates[adapter]?.adapterState = LoadState.LOADING
        adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime()
        AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_NETWORK_LOAD)
        adapter.load(adapterAdConfiguration, adapterListener)
        logMessage("load started")
    }

    /**
     * Takes the flow's pick as currentAdapter and branches on whether it actually reached LOADED.
     */
    internal suspend fun onAuctionComplete(winnerAdapterItem: PosBidFlow.PBItem<BellalinBaseBannerAdapter>) {
        logMessage("auction complete")
        currentAdapter = winnerAdapterItem.adapter
        logMessage("Final callback to pub given")
        when (adapterStates[currentAdapter!!]?.adapterState) {
            LoadState.LOADED -> {
                adapterStates[currentAdapter!!]?.apply {
                    this.auctionLatency = SystemClock.elapsedRealtime() - this@BannerPostBidManager.requestStartTime!!
                    this.loadLatency = this@BannerPostBidManager.loadLatency
                }
                AdEventReporter.sendTracker(
                    adapterStates[currentAdapter!!], AdTrackerType.TRACKER_AD_FILL
                )
                // Bid loss is reported and the other items are expired before startAuction. The
                // view is delivered last, and only if the adapter returns one.
                reportBidLoss()
                onAuctionExpired()
                startAuction()
                currentAdapter!!.getBannerView()?.let { (listener as BannerViewListener).onBannerReady(it) }
            }

            else -> {
                // Cleared before onAuctionExpired, so no item matches the kept winner and every
                // post-bid adapter is invalidated.
                currentAdapter = null
                onAuctionExpired()
                startAuction()
                if (currentAd == null) {
                    listener.onAdRequestFailed(AuctionNoFill)
                    reportNoFill(AuctionNoFill)
                    return
                }
                // Falls back to a single-adapter load on the stored response.
                runSingleAdapterFlow(bellalinAdResponse)
            }
        }
    }

    fun logMessage(msg: String) {
        Logger.log("AWBannerManager", msg)
    }

    /**
     * Ends the post-bid flow: it drops the listener entries, times out loads still in progress,
     * invalidates every adapter except a loaded current one, then resets the flow.
     */
    override fun onAuctionExpired() {
        logMessage("Cancelling Passive Bidder flow")
        adapterListeners.clear()
        // Items still LOADING are marked FAILED with AuctionTimeOut, the response's
        // auctionTimeoutSource and a network latency converted from their start timestamp, then
        // tracked as no-fill.
        postBidAuction?.mListOfPBItems?.let { items ->
            items.filter { adapterStates[it.adapter]?.adapterState == LoadState.LOADING }
                .forEach { item ->
                    adapterStates[item.adapter]?.apply {
                        this.adapterState = LoadState.FAILED
                        this.dropReason = AuctionTimeOut.javaClass.simpleName
                        this.dropDescriptor = bellalinAdResponse.auctionTimeoutSource
                        this.networkLatency = SystemClock.elapsedRealtime() - this.networkLatency!!
                        this.errorCode = AuctionTimeOut
                    }
                    AdEventReporter.sendTracker(adapterStates[item.adapter], AdTrackerType.TRACKER_NETWORK_NO_FILL)
                }
        }
        // Example: A is current and LOADED, B was LOADING and C FAILED. B was marked timed out
        // above, then B and C are invalidated and A is kept.
        postBidAuction?.mListOfPBItems?.let { items ->
            items.filter { it.adapter != currentAdapter || adapterStates[it.adapter]?.adapterState != LoadState.LOADED }
                .forEach { item ->
                    invalidateAdapter(item.adapter)
                }
        }
        postBidAuction?.reset()
    }
}
