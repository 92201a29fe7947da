/*
 * Runs a native ad request as a post-bid auction and then serves the winning adapter's view.
 * handleAdResponse turns each response ad that has no adm into a PosBidFlow item, and PosBidFlow
 * calls loadAdViaAdapter for each one and passes the winner to auctionComplete. All load states,
 * latencies and errors are kept per adapter in adapterStates, and the trackers read them.
 * auctionComplete sets winnerAdapter before it calls onAuctionExpired, because that cleanup keeps
 * only a LOADED winner and invalidates every other adapter.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.ads.BellalinAdRequestStatus.AuctionNoFill
import ai.bellalin.ads.BellalinAdRequestStatus.AuctionTimeOut
import ai.bellalin.ads.BellalinAdRequestStatus.NoFill
import ai.bellalin.ads.BellalinNativeAdViewConfiguration
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.Logger
import ai.bellalin.sdk.adapters.AdViewConfiguration
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseNativeAdapter
import ai.bellalin.sdk.adapters.BellalinNativeAdapterListener

import android.content.Context
import android.os.SystemClock
import android.view.View

import java.lang.ref.WeakReference

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Internal Native ad Manager class to perform native ad operations
 *
 * AdManager will have all the meat and bone to get the ads up and running
 */
internal class NativeAdManager(
    context: Context,
    mediationServerConfig: MediationServerConfig,
    listener: ExpandableAdRenderer.ExpandCallback
) : BaseAdManager(context, mediationServerConfig, listener) {
    /**
     * Set by auctionComplete and cleared on no fill. Lifecycle callbacks and getNativeAdView do
     * nothing while it is null.
     */
    var winnerAdapter: BellalinBaseNativeAdapter? = null
    /**
     * A new flow is created for each handled response, and onAuctionExpired resets it.
     */
    private var passiveBidders: PosBidFlow<BellalinBaseNativeAdapter>?=null
    /**
     * The listeners are held only weakly, so this map alone does not keep them alive. It is
     * cleared when the auction expires.
     */
    private val adapterListeners = mutableMapOf<BellalinBaseNativeAdapter, WeakReference<BellalinNativeAdapterListener> >()

    private fun createBidderList(adResponse: BellalinAdResponse) : ArrayList<PosBidFlow.PBItem<BellalinBaseNativeAdapter>> {
        val list = ArrayList<PosBidFlow.PBItem<BellalinBaseNativeAdapter>>()
        // Only ads with a null adm enter the post-bid list; the rest are ignored here.
        val adsList = ArrayList(adResponse.ads.filter { it.adm == null })
        // Each ad needs lineItemMeta, lineItemId and a pbAdapterMap entry with an adapterName for
        // its networkId, and adRequest must be set. Any null among these throws and aborts
        // building the whole list.
        adsList.forEach { adSegment ->
            val adapterConfiguration = AdapterAdConfiguration(
                context = context,
                mAdFormat = getAdType(),
                mLineItemConfig = adSegment.lineItemMeta!!,
                mLineItemId = adSegment.lineItemId!!,
                tpName = mediationServerConfig.pbAdapterMap!![adSegment.networkId]!!.adapterName!!,
                adSize = adRequest!!.adSize,
                sdkAdapterConfig = mediationServerConfig.pbAdapterMap!![adSegment.networkId]!!.adapterMeta
            )

            // If the factory returns null, the ad is skipped and gets no state entry.
            val adapter = AdapterFactory.getNativeAdapter(adapterConfiguration)
            adapter?.let {
                // The state is registered before loading so that loadAdViaAdapter and its
                // callbacks can find it by adapter.
                adapterStates[adapter] = InternalAdapterInfo(
                    adTrackers = adSegment.adTrackers)

                // Each item carries the network's own timeout and this manager's load function,
                // which PosBidFlow calls to load the adapter.
                list.add(
                    PosBidFlow.PBItem(
                        adapterConfig = adapterConfiguration,
                        adapter,
                        mediationServerConfig.pbAdapterMap!![adSegment.networkId]!!.timeout!!,
                        ::loadAdViaAdapter,
                        mAdapterMap = adapterStates
                    )
                )
            }
        }
        return list
    }

    private suspend fun runPostBidFlow(pbAdaptersList: ArrayList<PosBidFlow.PBItem<BellalinBaseNativeAdapter>>) {
        // Requires a native client config; its windowBatchSize is passed to the flow unchanged.
        passiveBidders = PosBidFlow(pbAdaptersList, clientConfig.native!!.windowBatchSize)
        log("PostBidFlow started")
        passiveBidders!!.startAuction(::auctionComplete)
    }

    /**
     * Suspends until the adapter reports onLoadSuccess (resumes true) or onLoadFailed (resumes
     * false). If the adapter never reports, the coroutine stays suspended until it is cancelled.
     */
    private suspend fun loadAdViaAdapter(
        adapterAdConfiguration: AdapterAdConfiguration,
        adapter: BellalinBaseNativeAdapter
    ): Boolean =
        suspendCancellableCoroutine { continuation ->
            val adapterListener = object : BellalinNativeAdapterListener {
                override fun onLoadSuccess() {
                    log("load success")
                    adapterStates[adapter]?.adapterState = LoadState.LOADED
                    // networkLatency holds the start timestamp set before load and is replaced
                    // here by the elapsed time. For example, a start at 10000 ms and a success at
                    // 10350 ms stores 350.
                    adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime() - adapterStates[adapter]?.networkLatency!!
                    AdEventReporter.sendTracker(adapterStates[adapter], BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_FILL)
                    continuation.resume(true)
                }

                override fun onLoadFailed(errorCode: AdapterAdRequestStatus) {
                    log("load failure")
                    adapterStates[adapter]?.adapterState = LoadState.FAILED
                    // Same start-to-callback difference as on success, so a failed load also
                    // records how long it took.
                    adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime() - adapterStates[adapter]?.networkLatency!!
                    // The drop reason is the status class's simple name; the descriptor is its
                    // message.
                    adapterStates[adapter]?.dropReason = errorCode.javaClass.simpleName
                    adapterStates[adapter]?.dropDescriptor = errorCode.message
                    adapterStates[adapter]?.errorCode = errorCode

                    AdEventReporter.sendTracker(adapterStates[adapter], BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_NO_FILL)
                    continuation.resume(false)
                }

                // Lifecycle events are forwarded only once a winner exists, but the tracker uses
                // this listener's own adapter state.
                override fun onAdImpression() {
                    winnerAdapter?.let {
                        // Measured from the handled response to the impression.
                        adapterStates[adapter]?.renderLatency = SystemClock.elapsedRealtime() - requestStartTime!!
                        AdEventReporter.sendTracker(adapterStates[adapter], BellalinAdResponse.AdTrackerType.TRACKER_IMPRESSION)
                        listener.onAdImpression()
                    }
                }
                override fun onAdClicked() {
                    winnerAdapter?.let {
                        AdEventReporter.sendTracker(adapterStates[adapter], BellalinAdResponse.AdTrackerType.TRACKER_CLICK)
                        listener.onAdClicked(hashMapOf())
                    }
                }

                override fun onAdUserLeftApplication() {
                    winnerAdapter?.let {
                        listener.onUserLeftApplication()
                    }
                }

                override fun onAdDisplayed() {
                    winnerAdapter?.let {
                        listener.onAdDisplayed()
                    }
                }
                override fun onAdDismissed() {
                    winnerAdapter?.let {
                        listener.onAdDismissed()
                    }
                }
            }
            // The listener is stored before load starts, keyed by its adapter.
            adapterListeners[adapter] = WeakReference(adapterListener)
            // The state and start timestamp are set before the load tracker and adapter.load, so
            // even a callback that fires during load() finds a start time to subtract.
            adapterStates[adapter]?.adapterState =
                LoadState.LOADING
            adapterStates[adapter]?.networkLatency =
                SystemClock.elapsedRealtime()
            AdEventReporter.sendTracker(adapterStates[adapter], BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_LOAD)
            adapter.load(adapterAdConfiguration, adapterListener)
            log("load started")
        }

    /**
     * Called by PosBidFlow with its chosen item. A win counts only if that adapter's state is
     * LOADED.
     */
    private fun auctionComplete(winnerAdapterItem: PosBidFlow.PBItem<BellalinBaseNativeAdapter>) {
        log( "auction complete")
        winnerAdapter = winnerAdapterItem.adapter
        log("Final callback to pub given")

        val winnerState = adapterStates[winnerAdapter!!]
        if (winnerState != null && winnerState.adapterState == LoadState.LOADED) {
            // Auction latency runs from the request start; loadLatency is copied from the value
            // the base class recorded.
            winnerState.auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!
            winnerState.loadLatency = loadLatency
            AdEventReporter.sendTracker(winnerState, BellalinAdResponse.AdTrackerType.TRACKER_AD_FILL)
            // Cleanup runs while winnerAdapter still points at the winner, so the winner is kept
            // and the other bidders are invalidated before the publisher is told the load is
            // complete.
            onAuctionExpired()
            startAuction()
            (listener as ExpandableAdRenderer.ExpandCallback).onAdLoadComplete()
        } else {
            // Cleared so later lifecycle callbacks stop forwarding and getNativeAdView returns
            // null.
            winnerAdapter = null
            startAuction()
            listener.onAdRequestFailed(AuctionNoFill)
            onAuctionExpired()
            reportNoFill(AuctionNoFill)
        }
    }

    override suspend fun handleAdResponse(
        adRequest: AdRequest,
        adResponse: BellalinAdResponse,
        loadLatency: Long
    ) {
        // The base class runs first, so the request, response and latency fields are set before
        // the bidders are built.
        super.handleAdResponse(adRequest, adResponse, loadLatency)
        val pbBidders = createBidderList(adResponse)
        // With no usable bidder, no PosBidFlow is created and NoFill is reported at once.
        if (pbBidders.isEmpty()) {
            startAuction()
            listener.onAdRequestFailed(NoFill)
            reportNoFill(NoFill)
            return
        }
        runPostBidFlow(pbBidders)
    }

    override fun getAdType(): AdType {
        return AdType.NATIVE
    }

    fun log(msg: String) {
        Logger.log("AWNativeManager", msg)
    }

    override fun releaseAd() {
        winnerAdapter?.let {
            this.winnerAdapter = it
        }
    }

    /**
     * Ends the auction. Bidders still LOADING are closed as timeouts, then every adapter except a
     * LOADED winner is invalidated, and the flow is reset.
     */
    override fun onAuctionExpired() {
        log("Cancelling Passive Bidder flow")
        adapterListeners.clear()
        passiveBidders?.mListOfPBItems?.let { items ->
            val list = items.filter {
                // Only adapters that have started loading and not yet reported are treated as
                // timed out.
                adapterStates[it.adapter]?.adapterState == LoadState.LOADING

            }
            list.forEach {
                adapterStates[it.adapter]?.adapterState = LoadState.FAILED
                adapterStates[it.adapter]?.dropReason = AuctionTimeOut::class.java.simpleName
                // The timeout description comes from the current response's auctionTimeoutSource.
                adapterStates[it.adapter]?.dropDescriptor = bellalinAdResponse.auctionTimeoutSource
                // Same elapsed-time conversion as in the load callbacks, using the start timestamp
                // stored when load began.
                adapterStates[it.adapter]?.networkLatency = SystemClock.elapsedRealtime() - adapterStates[it.adapter]?.networkLatency!!
                adapterStates[it.adapter]?.errorCode = AuctionTimeOut
                AdEventReporter.sendTracker(adapterStates[it.adapter], BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_NO_FILL)
            }
        }
        passiveBidders?.mListOfPBItems?.let { items ->
            val list = items.filter {
                // Runs after the loop above, so timed-out adapters are now FAILED and get
                // invalidated too; only a LOADED winner is kept.
                it.adapter != winnerAdapter || adapterStates[it.adapter]?.adapterState != LoadState.LOADED
            }
            list.forEach {
                invalidateAdapter(it.adapter)
            }
        }
        // The reset runs after both passes, because both read mListOfPBItems.
        passiveBidders?.reset()
    }

    override fun getRenderTimeout(adapter: BellalinBaseAdAdapter<*>): Long {
        return -1
    }

    override fun isReady(): Boolean = true

    /**
     * Returns null when there is no winner. The publisher's config fields are passed through and
     * may be null.
     */
    fun getNativeAdView(adViewConfiguration: BellalinNativeAdViewConfiguration?): View? {
        return winnerAdapter?.getNativeAdView(
            AdViewConfiguration(
                context,
                adViewConfiguration?.parentView,
                adViewConfiguration?.parentViewWidth,
                adViewConfiguration?.convertView
            )
        )
    }
}
