/*
 * Runs a splash ad request through a post-bid auction: handleAdResponse turns ads without markup
 * into adapter bidders, PosBidFlow drives them through loadAdViaAdapter, and auctionComplete keeps
 * the winner only if it reached LOADED. Per-adapter state lives in the shared adapterStates map,
 * where states, latencies and drop reasons are recorded and handed to AdEventReporter with each
 * tracker. After a decision, onAuctionExpired times out bidders still loading, invalidates all but
 * a loaded winner and resets the flow. Adapter events reach the listener only while winningAdapter
 * is set, and createSplashView asks that winner for the view.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinNativeAdViewConfiguration
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.ads.core.protocol.BellalinAdResponse.AdTrackerType
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.Logger
import ai.bellalin.prime.PosBidFlow.PBItem
import ai.bellalin.sdk.adapters.AdViewConfiguration
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseSplashAdapter
import ai.bellalin.sdk.adapters.BellalinSplashAdapterListener
import android.content.Context
import android.os.SystemClock
import android.view.View
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class SplashAdManager(
    context: Context,
    mediationServerConfig: MediationServerConfig,
    listener: ExpandableAdRenderer.ExpandCallback
) : BaseAdManager(context, mediationServerConfig, listener) {
    /**
     * Created per response in runPostBidFlow; onAuctionExpired reads its item list and resets it.
     */
    private var postBidFlow: PosBidFlow<BellalinBaseSplashAdapter>? = null

    /**
     * Set by auctionComplete; stays null on no-fill, which also mutes every adapter event callback
     * below.
     */
    var winningAdapter: BellalinBaseSplashAdapter? = null

    override fun getAdType(): AdType {
        return AdType.SPLASH
    }

    /**
     * Each kept ad needs lineItemMeta, lineItemId and a networkId entry in pbAdapterMap with
     * adapterName and timeout; the !! casts throw otherwise. Ads the factory returns null for are
     * dropped without a state entry.
     */
    private fun createBidders(adResponse: BellalinAdResponse): ArrayList<PBItem<BellalinBaseSplashAdapter>> {
        val adaptersList: ArrayList<PBItem<BellalinBaseSplashAdapter>> = ArrayList()
        // Only ads with a null adm become post-bid bidders; the rest are ignored here.
        adResponse.ads.filter { ad -> ad.adm == null }.forEach { ad ->
            val config = AdapterAdConfiguration(
                context,
                getAdType(),
                ad.lineItemMeta!!,
                ad.lineItemId!!,
                mediationServerConfig.pbAdapterMap!![ad.networkId]!!.adapterName!!,
                null,
                null,
                adRequest!!.adSize,
                mediationServerConfig.pbAdapterMap!![ad.networkId]!!.adapterMeta
            )

            val adapter = AdapterFactory.getSplashAdapter(config)
            adapter?.let {
                // Registers the adapter in adapterStates before loading, since every listener
                // callback and tracker looks it up by adapter.
                adapterStates[it] = InternalAdapterInfo(
                    adTrackers = ad.adTrackers
                )
                adaptersList.add(
                    PBItem(
                        adapterConfig = config,
                        adapter = it,
                        pbTimeOut =  mediationServerConfig.pbAdapterMap!![ad.networkId]!!.timeout!!,
                        loadAdapter = ::loadAdViaAdapter,
                        mAdapterMap = adapterStates
                    )
                )
            }
        }
        return adaptersList
    }

    private suspend fun runPostBidFlow(pbAdaptersList: ArrayList<PBItem<BellalinBaseSplashAdapter>>) {
        // Throws if clientConfig has no splash section.
        postBidFlow = PosBidFlow(mListOfPBItems = pbAdaptersList, mWindowBatchSize = clientConfig.splash!!.windowBatchSize)
        logMessage("PostBidFlow started")
        // Suspends until the flow ends; auctionComplete receives the chosen item.
        postBidFlow!!.startAuction(::auctionComplete)
    }

    /**
     * Keyed by adapter; cleared whenever the auction expires.
     */
    private val adapterListeners = HashMap<BellalinBaseSplashAdapter, WeakReference<BellalinSplashAdapterListener>>()
    /**
     * Suspends until the adapter calls onLoadSuccess (true) or onLoadFailed (false).
     */
    private suspend fun loadAdViaAdapter(adapterAdConfiguration: AdapterAdConfiguration, adapter: BellalinBaseSplashAdapter): Boolean =
        suspendCancellableCoroutine { cont ->
            val adapterListener = object : BellalinSplashAdapterListener {

                override fun onLoadSuccess() {
                    logMessage("load success")
                    adapterStates[adapter]?.adapterState = LoadState.LOADED

                    adapterStates[adapter]?.let {
                        // networkLatency held the start time; e.g. started at 10,000 ms, called
                        // back at 10,350 ms, it becomes 350.
                        it.networkLatency = SystemClock.elapsedRealtime() - it.networkLatency!!
                    }
                    AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_NETWORK_FILL)
                    cont.resume(true)
                }

                override fun onLoadFailed(errorCode: BellalinAdRequestStatus.AdapterAdRequestStatus) {
                    logMessage("load failure")
                    adapterStates[adapter]?.adapterState = LoadState.FAILED

                    adapterStates[adapter]?.let {
                        it.networkLatency = SystemClock.elapsedRealtime() - it.networkLatency!!
                    }

                    // Records the failure class name, its message and the status itself for
                    // reporting.
                    adapterStates[adapter]?.dropReason = errorCode.javaClass.simpleName
                    adapterStates[adapter]?.dropDescriptor= errorCode.message
                    adapterStates[adapter]?.errorCode = errorCode

                    AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_NETWORK_NO_FILL)
                    cont.resume(false)
                }

                override fun onAdClicked() {
                    // Checks only that some winner exists, not that this adapter is it.
                    if (winningAdapter != null) {
                        AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_CLICK)
                        listener.onAdClicked(HashMap<String, Any>())
                    }
                }

                override fun onAdImpression() {
                    if (winningAdapter != null) {
                        adapterStates[adapter]?.let {
                            // Measured from the handled response to the impression.
                            it.renderLatency = SystemClock.elapsedRealtime() - requestStartTime!!
                        }
                        AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_IMPRESSION)
                        listener.onAdImpression()
                    }
                }

                override fun onAdUserLeftApplication() {
                    if (winningAdapter != null) listener.onUserLeftApplication()
                }

                override fun onAdDisplayed() {
                    if (winningAdapter != null) listener.onAdDisplayed()
                }

                override fun onAdDismissed() {
                    if (winningAdapter != null) listener.onAdDismissed()
                }
            }
                adapterListeners[adapter] = WeakReference(adapterListener)
            // Marking LOADING first lets onAuctionExpired find bidders that never reported back.
            adapterStates[adapter]?.adapterState = LoadState.LOADING
                // holds the load start time until the adapter reports back
                adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime()

                // The load tracker goes out before adapter.load, so it precedes any fill or
                // no-fill tracker.
                AdEventReporter.sendTracker(adapterStates[adapter], AdTrackerType.TRACKER_NETWORK_LOAD)
                adapter.load(adapterAdConfiguration, adapterListener)
                logMessage("load started")
        }

    /**
     * Called by PosBidFlow with its chosen item; a winner that is not LOADED, or has no state
     * entry, is treated as AuctionNoFill.
     */
    private fun auctionComplete(winnerAdapterItem: PBItem<BellalinBaseSplashAdapter>) {
        logMessage("auction complete")
        winningAdapter = winnerAdapterItem.adapter
        logMessage("Final callback to pub given")

        val adapterInfo = adapterStates[winningAdapter!!]
        if (adapterInfo?.adapterState != LoadState.LOADED) {
            // Clearing the winner first makes onAuctionExpired invalidate every adapter, this one
            // included.
            winningAdapter = null
            startAuction()
            listener.onAdRequestFailed(BellalinAdRequestStatus.AuctionNoFill)
            onAuctionExpired()
            reportNoFill(
                BellalinAdRequestStatus.AuctionNoFill
            )
            return
        }
        // Elapsed time since requestStartTime; e.g. 5,000 ms start and 6,200 ms now gives 1,200.
        // Throws if requestStartTime is null.
        adapterStates[winningAdapter!!]!!.auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!
        // Copies the manager's loadLatency onto the winner's record.
        adapterStates[winningAdapter!!]!!.loadLatency = loadLatency

        AdEventReporter.sendTracker(adapterStates[winningAdapter!!], AdTrackerType.TRACKER_AD_FILL)
        // Runs after the LOADED winner is set, so it survives invalidation while pending bidders
        // are timed out.
        onAuctionExpired()
        startAuction()
        (listener as ExpandableAdRenderer.ExpandCallback).onAdLoadComplete()

    }


    /**
     * Calls the base handler first, then either reports NoFill when no bidder could be built or
     * suspends in the post-bid flow until a winner is handled.
     */
    override suspend fun handleAdResponse(adRequest: AdRequest, adResponse: BellalinAdResponse, loadLatency: Long) {
        super.handleAdResponse(adRequest, adResponse, loadLatency)
        val pbAdaptersList = createBidders(adResponse)
        if (pbAdaptersList.isEmpty()) {
            startAuction()
            listener.onAdRequestFailed(BellalinAdRequestStatus.NoFill)
            reportNoFill(BellalinAdRequestStatus.NoFill)
            return
        }
        runPostBidFlow(pbAdaptersList = pbAdaptersList)

    }

    fun logMessage(msg: String) {
        Logger.log("AWSplashManager", msg)
    }

    override fun releaseAd() {
        if (winningAdapter is BellalinBaseAdAdapter<*>) {
            this.winningAdapter = winningAdapter
        }
    }

    /**
     * Runs on both auctionComplete paths: times out pending bidders, invalidates the rest, then
     * resets the flow.
     */
    override fun onAuctionExpired() {
        logMessage("Cancelling Passive Bidder flow")
        // Drops only this map's weak references; adapters keep whatever listener load gave them.
        adapterListeners.clear()
        // Bidders still LOADING are recorded as AuctionTimeOut failures with a no-fill tracker.
        postBidFlow?.mListOfPBItems
            ?.filter { adapterStates[it.adapter]?.adapterState == LoadState.LOADING }
            ?.also {
                it.forEach {
                    adapterStates[it.adapter]?.adapterState = LoadState.FAILED
                    adapterStates[it.adapter]?.dropReason = BellalinAdRequestStatus.AuctionTimeOut.javaClass.simpleName
                    // The descriptor comes from bellalinAdResponse.auctionTimeoutSource rather
                    // than from the adapter.
                    adapterStates[it.adapter]?.dropDescriptor = bellalinAdResponse.auctionTimeoutSource
                    adapterStates[it.adapter]?.let {
                       // Turns the stored load start time into elapsed time, as the load callbacks
                       // do.
                       it.networkLatency = SystemClock.elapsedRealtime() - it.networkLatency!!
                    }
                    adapterStates[it.adapter]?.errorCode = BellalinAdRequestStatus.AuctionTimeOut
                    AdEventReporter.sendTracker(adapterStates[it.adapter], AdTrackerType.TRACKER_NETWORK_NO_FILL)
                }
            }
        // Every adapter but a LOADED winner is invalidated, including ones that already failed.
        postBidFlow?.mListOfPBItems
            ?.filter { it.adapter != winningAdapter || adapterStates[it.adapter]?.adapterState != LoadState.LOADED }
            ?.also {
                it.forEach {
                    invalidateAdapter(it.adapter)
                }
            }
        // Reset comes after both passes, which read mListOfPBItems.
        postBidFlow?.reset()
    }

    override fun getRenderTimeout(adapter: BellalinBaseAdAdapter<*>) = -1L

    /**
     * Reports ready whether or not a winner exists; createSplashView returns null without one.
     */
    override fun isReady(): Boolean {
        return true
    }

    /**
     * Returns null with no winner; otherwise passes the parent view, its width and the convert
     * view, each null when adViewConfiguration is null.
     */
    fun createSplashView(adViewConfiguration: BellalinNativeAdViewConfiguration?): View? {
        winningAdapter ?: return null
        return winningAdapter!!.getSplashAdView(
            AdViewConfiguration(
                context, adViewConfiguration?.parentView,
                adViewConfiguration?.parentViewWidth, adViewConfiguration?.convertView
            )
        )

    }
}
