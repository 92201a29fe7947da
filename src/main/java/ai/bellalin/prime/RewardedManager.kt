/*
 * Loads and shows a rewarded ad from a mediation response. It first runs a post-bid auction across
 * adapters built from line items that carry no markup. It falls back to a direct adapter for the
 * response's current ad when no such adapter could be built or the auction winner did not load.
 * handleAdResponse is the entry point: it either hands auction items to PosBidFlow, which calls
 * finishPostBidAuction on completion, or goes straight to loadDirectAdapter. loadAdapter turns
 * each adapter load into a suspending call, and its listener later forwards display, click,
 * impression and reward events. adapterStates is shared by every step and carries each adapter's
 * load state, latencies and drop details into the trackers sent.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.Logger
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener
import android.content.Context
import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * The constructor takes a RewardedListener, so the casts of the inherited listener to
 * RewardedListener further down hold for listeners passed in here.
 */
class RewardedManager(
    context: Context,
    mediationServerConfig: MediationServerConfig,
    listener: RewardedListener
) : BaseAdManager(context, mediationServerConfig, listener) {

    private val tag = RewardedManager::class.java.simpleName
    /**
     * Set to the post-bid winner or the loaded direct adapter. Event forwarding, isReady and
     * showRewardedAd all depend on it being non-null.
     */
    var rewardedAdapter: BellalinBaseRewardedAdapter? = null
    /**
     * Holds the running auction, so that onAuctionExpired can walk its items and reset it.
     */
    private var postBidFlow: PosBidFlow<BellalinBaseRewardedAdapter>? = null
    @VisibleForTesting
    var winnerItem: PosBidFlow.PBItem<BellalinBaseRewardedAdapter>? = null
    /**
     * Maps each adapter to its loadAdapter listener. A later load of the same adapter replaces the
     * entry, and the whole map is cleared when the auction is torn down.
     */
    var adapterListeners: MutableMap<BellalinBaseRewardedAdapter, WeakReference<BellalinRewardedAdapterListener>> =
        HashMap()

    override fun getAdType(): AdType = AdType.REWARDED

    interface RewardedListener : AdListener {
        fun onRewardEarned(rewards: Map<Any, Any>?)

        fun onRewardedLoaded()
    }

    /**
     * Only ads with a line item id and no markup become auction items. For example, with three ads
     * of which one has adm, at most two items result. The `!!` calls throw if the ad's network is
     * missing from pbAdapterMap or adRequest is null. Adapters the factory cannot build are
     * skipped, so an empty result sends handleAdResponse down the direct path.
     */
    private fun buildAuctionItems(bellalinAdResponse: BellalinAdResponse): ArrayList<PosBidFlow.PBItem<BellalinBaseRewardedAdapter>> {
        val pbItems = ArrayList<PosBidFlow.PBItem<BellalinBaseRewardedAdapter>>()

        val adsList = bellalinAdResponse.ads.filter { it.lineItemId != null && it.adm == null }

        for (ad in adsList) {
            val adapterConfiguration = AdapterAdConfiguration(
                context = context,
                mAdFormat = AdType.REWARDED,
                mLineItemConfig = ad.lineItemMeta!!,
                mLineItemId = ad.lineItemId!!,
                tpName = mediationServerConfig.pbAdapterMap?.get(ad.networkId)?.adapterName!!,
                adSize = adRequest!!.adSize,
                sdkAdapterConfig = mediationServerConfig.pbAdapterMap?.get(ad.networkId)!!.adapterMeta
            )

            val adapter = AdapterFactory.getRewardedAdapter(adapterConfiguration)
            if (adapter != null) {
                // A fresh state entry is registered before any load, because loadAdapter reads
                // networkLatency from this entry with `!!` and writes every other field through
                // it.
                adapterStates[adapter] = InternalAdapterInfo(
                    adTrackers = ad.adTrackers
                )
                // Each item carries its network's timeout from pbAdapterMap, loadAdapter as its
                // load step, and the shared adapterStates map.
                pbItems.add(
                    PosBidFlow.PBItem(
                        adapterConfiguration,
                        adapter,
                        mediationServerConfig.pbAdapterMap?.get(ad.networkId)?.timeout!!,
                        this::loadAdapter,
                        adapterStates
                    )
                )
            }
        }
        return pbItems
    }

    /**
     * The batch size comes from the interstitial client config, and `!!` throws if that section is
     * absent. The auction is given finishPostBidAuction as its completion step.
     */
    private suspend fun runPostBidAuction(adapterList: ArrayList<PosBidFlow.PBItem<BellalinBaseRewardedAdapter>>) {
        postBidFlow = PosBidFlow(
            adapterList,
            clientConfig.interstitial!!.windowBatchSize
        )
        log("PostBidFlow started")
        postBidFlow!!.startAuction(this::finishPostBidAuction)
    }

    /**
     * If getAdapterConfiguration yields null, this returns without notifying the listener. A
     * factory miss instead fails the request as AuctionNoFill and reports AdapterNotFound with the
     * network name.
     */
    private suspend fun loadDirectAdapter(bellalinAdResponse: BellalinAdResponse) {
        val adapterConfiguration = getAdapterConfiguration() ?: return
        val baseRewardedAdapter = AdapterFactory.getRewardedAdapter(adapterConfiguration)
        if (baseRewardedAdapter == null) {
            listener.onAdRequestFailed(BellalinAdRequestStatus.AuctionNoFill)
            cancelAdapter(
                null,
                BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound(adapterConfiguration.mTPName)
            )
            reportNoFill(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound(adapterConfiguration.mTPName))
            return
        }
        startRenderTimeout(baseRewardedAdapter)
        // A network named exactly "Bellalin" is marked server-to-server, and any other name is
        // marked header bidding, which getRenderTimeout uses to choose its timeout. auctionLatency
        // is the time elapsed since requestStartTime.
        adapterStates[baseRewardedAdapter] = InternalAdapterInfo(
            isHbAdapter = adapterConfiguration.mTPName != "Bellalin",
            isS2SAd = adapterConfiguration.mTPName == "Bellalin",
            adTrackers = currentAd?.adTrackers,
            loadLatency = loadLatency!!,
            auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!
        )
        // The fill tracker is sent before the network load starts, so the direct path reports a
        // fill even when the load then fails.
        AdEventReporter.sendTracker(
            adapterStates[baseRewardedAdapter],
            BellalinAdResponse.AdTrackerType.TRACKER_AD_FILL
        )

        // Suspends until the adapter reports a result. On failure, the error recorded by
        // onLoadFailed is preferred, and AuctionNoFill is used only when none was stored.
        if (loadAdapter(adapterConfiguration, baseRewardedAdapter)) {
            rewardedAdapter = baseRewardedAdapter
            (listener as RewardedListener).onRewardedLoaded()
            cancelAdapter()
        } else {
            val errorCode = adapterStates[baseRewardedAdapter]?.errorCode ?: BellalinAdRequestStatus.AuctionNoFill
            listener.onAdRequestFailed(errorCode)
            cancelAdapter(baseRewardedAdapter, errorCode)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun loadAdapter(adapterAdConfiguration: AdapterAdConfiguration, adapter: BellalinBaseRewardedAdapter): Boolean {
        // Bridges the adapter's callback load into a suspension that resumes with true or false.
        // The adapter must report a load result only once, because resuming the continuation a
        // second time throws IllegalStateException. The listener outlives the load and keeps
        // forwarding ad events afterwards.
        return suspendCancellableCoroutine { continuation ->
            val listener = object : BellalinRewardedAdapterListener {

                // This and every other event callback below forward only while rewardedAdapter is
                // non-null. Events that arrive after it has been cleared, or before any adapter is
                // chosen, are dropped.
                override fun onAdDisplayFailed() {
                    if (rewardedAdapter != null) {
                        this@RewardedManager.listener.onAdDisplayFailed()
                    }
                }

                override fun onLoadSuccess() {
                    log("load success")
                    adapterStates[adapter]?.adapterState = LoadState.LOADED
                    // networkLatency holds the load start timestamp written before adapter.load
                    // and is replaced here by a duration. For example, a start at 10000 and a
                    // success at 10850 store 850.
                    adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime() -
                            adapterStates[adapter]?.networkLatency!!

                    AdEventReporter.sendTracker(
                        adapterStates[adapter],
                        BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_FILL
                    )

                    continuation.resume(true)
                }

                override fun onLoadFailed(errorCode: BellalinAdRequestStatus.AdapterAdRequestStatus) {
                    log("load failure")
                    adapterStates[adapter]?.adapterState = LoadState.FAILED
                    adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime() -
                            adapterStates[adapter]?.networkLatency!!

                    // The drop reason is the error's class simple name, for example
                    // AdapterNotFound, and the descriptor is its message.
                    adapterStates[adapter]?.dropReason = errorCode::class.java.simpleName
                    adapterStates[adapter]?.dropDescriptor = errorCode.message
                    adapterStates[adapter]?.errorCode = errorCode

                    AdEventReporter.sendTracker(
                        adapterStates[adapter],
                        BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_NO_FILL
                    )

                    continuation.resume(false)
                }

                override fun onAdClicked() {
                    if (rewardedAdapter != null) {
                        AdEventReporter.sendTracker(
                            adapterStates[adapter],
                            BellalinAdResponse.AdTrackerType.TRACKER_CLICK
                        )
                        this@RewardedManager.listener.onAdClicked(HashMap())
                    }
                }

                override fun onAdImpression() {
                    if (rewardedAdapter != null) {
                        // Measured from the handled response to the impression.
                        adapterStates[adapter]?.renderLatency = SystemClock.elapsedRealtime() -
                                requestStartTime!!

                        AdEventReporter.sendTracker(
                            adapterStates[adapter],
                            BellalinAdResponse.AdTrackerType.TRACKER_IMPRESSION
                        )
                        this@RewardedManager.listener.onAdImpression()
                    }
                }

                override fun onAdUserLeftApplication() {
                    if (rewardedAdapter != null) {
                        this@RewardedManager.listener.onUserLeftApplication()
                    }
                }

                override fun onAdDisplayed() {
                    if (rewardedAdapter != null) {
                        this@RewardedManager.listener.onAdDisplayed()
                    }
                }

                override fun onAdDismissed() {
                    if (rewardedAdapter != null) {
                        this@RewardedManager.listener.onAdDismissed()
                    }
                }

                // Rewards sent in the server response take precedence over the map the adapter
                // reports and are converted by parseRewards.
                override fun onRewardActionCompleted(rewards: Map<Any, Any>?) {
                    if (rewardedAdapter != null) {
                        if (bellalinAdResponse.rewards == null) {
                            (this@RewardedManager.listener as RewardedListener).onRewardEarned(rewards)
                        } else {
                            (this@RewardedManager.listener as RewardedListener).onRewardEarned(
                                parseRewards(
                                    bellalinAdResponse.rewards
                                )
                            )
                        }
                    }
                }

            }

            adapterListeners[adapter] = WeakReference(listener)

            // The state is marked LOADING before the load so that onAuctionExpired can find
            // adapters still in flight and time them out.
            adapterStates[adapter]?.adapterState = LoadState.LOADING
            // Record the load start time
            adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime()
            AdEventReporter.sendTracker(
                adapterStates[adapter],
                BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_LOAD
            )

            // The load is started last, after the start time and tracker are in place, so a
            // callback that fires synchronously still finds them.
            adapter.load(adapterAdConfiguration, listener)
            log("load started")
        }

    }

    /**
     * The winner is assigned first so that onAuctionExpired's invalidation filter spares it when
     * it has LOADED. On success, it records latencies, sends the fill tracker and reports losing
     * bids, then tears down the auction and notifies the publisher.
     */
    private suspend fun finishPostBidAuction(winnerAdapterItem: PosBidFlow.PBItem<BellalinBaseRewardedAdapter>) {
        log("PB auction complete")
        rewardedAdapter = winnerAdapterItem.adapter
        log("Final callback to pub given")

        if (adapterStates[rewardedAdapter!!]?.adapterState == LoadState.LOADED) {

            adapterStates[rewardedAdapter!!]?.auctionLatency =
                SystemClock.elapsedRealtime() - requestStartTime!!
            adapterStates[rewardedAdapter!!]?.loadLatency = loadLatency

            AdEventReporter.sendTracker(
                adapterStates[rewardedAdapter!!],
                BellalinAdResponse.AdTrackerType.TRACKER_AD_FILL
            )

            // Losing bids are reported before onAuctionExpired, which marks adapters still loading
            // as timed out and invalidates every adapter but the loaded winner.
            reportBidLoss()

            onAuctionExpired()
            startAuction()

            (listener as RewardedListener).onRewardedLoaded()
            return
        }

        // The auction is torn down before the fallback so late post-bid callbacks lose their
        // listeners, and the winner that did not load is not kept.
        rewardedAdapter = null
        onAuctionExpired()
        startAuction()
        // With no current ad to fall back on, the request fails as AuctionNoFill. handleAdResponse
        // uses NoFill when no auction items were built at all.
        if (currentAd == null) {
            listener.onAdRequestFailed(BellalinAdRequestStatus.AuctionNoFill)
            reportNoFill(BellalinAdRequestStatus.AuctionNoFill)
            return
        }
        loadDirectAdapter(bellalinAdResponse)
    }

    /**
     * The super call comes first because this code reads adRequest, loadLatency and currentAd
     * without assigning them itself.
     */
    override suspend fun handleAdResponse(adRequest: AdRequest, adResponse: BellalinAdResponse, loadLatency: Long) {
        super.handleAdResponse(adRequest, adResponse, loadLatency)
        val adapterList = buildAuctionItems(adResponse)
        startAuction()

        if (adapterList.isNotEmpty()) {
            runPostBidAuction(adapterList)
        } else {
            if (currentAd == null) {
                listener.onAdRequestFailed(BellalinAdRequestStatus.NoFill)
                reportNoFill(BellalinAdRequestStatus.NoFill)
                return
            }
            loadDirectAdapter(adResponse)
        }
    }

    /**
     * Header-bidding adapters use the current ad's own timeout, or else its network's entry in
     * hbAdapterMap. Others use s2sRenderTimeOut. A missing current ad or map entry throws through
     * `!!`.
     */
    override fun getRenderTimeout(adapter: BellalinBaseAdAdapter<*>): Long {
        return if (adapterStates[adapter]?.isHbAdapter == true) {
            currentAd!!.timeout
                ?: mediationServerConfig.hbAdapterMap?.get(currentAd!!.networkId)?.timeout!!
        } else {
            clientConfig.interstitial!!.s2sRenderTimeOut
        }
    }

    /**
     * Returns false while no adapter has been chosen.
     */
    override fun isReady(): Boolean = rewardedAdapter?.isReady() ?: false

    override fun releaseAd() {
        rewardedAdapter?.let {
            this.rewardedAdapter = it
        }
    }

    /**
     * Clears the listener map and marks any item still LOADING as FAILED with AuctionTimeOut. Its
     * networkLatency is turned from a start time into a duration, and a NO_FILL tracker is sent
     * for it. Items are then invalidated and the flow is reset. With no postBidFlow, only the
     * listener map is cleared.
     */
    override fun onAuctionExpired() {
        log("Cancelling Passive Bidder flow")
        adapterListeners.clear()
        postBidFlow?.mListOfPBItems?.filter {
            adapterStates[it.adapter]?.adapterState == LoadState.LOADING
        }?.forEach {
            adapterStates[it.adapter]?.adapterState = LoadState.FAILED
            adapterStates[it.adapter]?.dropReason =
                BellalinAdRequestStatus.AuctionTimeOut::class.java.simpleName
            adapterStates[it.adapter]?.dropDescriptor = bellalinAdResponse.auctionTimeoutSource
            adapterStates[it.adapter]?.networkLatency = SystemClock.elapsedRealtime() -
                    adapterStates[it.adapter]?.networkLatency!!
            adapterStates[it.adapter]?.errorCode = BellalinAdRequestStatus.AuctionTimeOut

            AdEventReporter.sendTracker(
                adapterStates[it.adapter],
                BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_NO_FILL
            )
        }

        // Every adapter but a LOADED winner is invalidated, including those marked FAILED just
        // above.
        postBidFlow?.mListOfPBItems?.filter {
            // If rewardedAdapter is null or did not load, this condition holds for every item, so
            // all of them are invalidated.
            it.adapter != rewardedAdapter || adapterStates[it.adapter]?.adapterState != LoadState.LOADED
        }?.forEach {
            invalidateAdapter(it.adapter)
        }

        postBidFlow?.reset()
    }

    /**
     * Copies only top-level keys, and nested JSON values are kept as they are. A null object
     * yields an empty map, and an exception part-way returns whatever was copied before it.
     */
    fun parseRewards(obj: JSONObject?): HashMap<Any, Any> {
        val map = HashMap<Any, Any>()
        if (obj != null) {
            try {
                val iteratorObj: Iterator<String> = obj.keys()
                while (iteratorObj.hasNext()) {
                    val key = iteratorObj.next()
                    val value = obj[key]
                    map[key] = value
                }
            } catch (exception: Exception) {
                Logger.log(tag, "Error in converting rewards object to map")
            }
        }
        return map
    }

    fun showRewardedAd() {
        // Does nothing when no adapter has been chosen.
        rewardedAdapter?.show()
    }

    fun log(msg: String) {
        // Uses a fixed tag, unlike parseRewards, which logs under the class's simple name.
        Logger.log("AWRewardedManager", msg)
    }
}
