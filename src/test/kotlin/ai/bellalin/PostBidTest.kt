/*
 * Exercises PosBidFlow, the auction over line items in priority order, with loads that the test
 * ends by hand: each item's load waits on its CompletableDeferred in answers and records its state
 * in states, the map that the flow also gets. auction() launches the flow on the main dispatcher
 * and runs the looper briefly so that the first window starts; answer() completes one load and
 * runs the looper again. Other tests cover TimeoutManager's timers for each stage and the way
 * BannerPostBidManager builds an adapter configuration from an ad's markup and network.
 */
package ai.bellalin

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.Broadcaster
import ai.bellalin.core.ConfigType
import ai.bellalin.mediation.adapters.SampleBannerAdapter
import ai.bellalin.prime.AdFlowStage
import ai.bellalin.prime.AdType
import ai.bellalin.prime.BannerPostBidManager
import ai.bellalin.prime.InternalAdapterInfo
import ai.bellalin.prime.LoadState
import ai.bellalin.prime.PosBidFlow
import ai.bellalin.prime.PrimeModule
import ai.bellalin.prime.TimeoutManager
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter
import android.util.Base64
import android.view.View
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PostBidTest {

    private val activity = TestHost.activity()
    /**
     * Handed to every PBItem, so the flow and the assertions see the same load state and error
     * code for each adapter.
     */
    private val states = HashMap<BellalinBaseAdAdapter<*>, InternalAdapterInfo>()
    /**
     * One pending answer per adapter; completing it with true or false ends that adapter's load.
     */
    private val answers = HashMap<BellalinBaseBannerAdapter, CompletableDeferred<Boolean>>()
    /**
     * Indices of items whose load has begun, in start order, which can vary within one batch.
     */
    private val started = mutableListOf<Int>()
    /**
     * Set by the flow's callback when the auction ends.
     */
    private var winner: PosBidFlow.PBItem<BellalinBaseBannerAdapter>? = null

    @Before
    fun initialize() {
        TestHost.ensureInitialized(activity)
    }

    /** Line items whose loads end when the test answers them, the way the managers load. */
    private fun auction(count: Int, windowSize: Int, timeout: Long = 5000): Pair<PosBidFlow<BellalinBaseBannerAdapter>, List<BellalinBaseBannerAdapter>> {
        val adapters = List(count) { SampleBannerAdapter() }
        val items = ArrayList(adapters.mapIndexed { index, adapter ->
            states[adapter] = InternalAdapterInfo()
            answers[adapter] = CompletableDeferred()
            // The line item config carries the item's index, which the timeout test reads back
            // from the broadcasts.
            val config = AdapterAdConfiguration(activity, AdType.BANNER, JSONObject().put("index", index), "li-$index", "Sample", sdkAdapterConfig = JSONObject())
            PosBidFlow.PBItem<BellalinBaseBannerAdapter>(config, adapter, timeout, { _, a ->
                started.add(index)
                // LOADING while the answer is awaited, then LOADED or FAILED from it; the answer
                // is also what the load returns to the flow.
                states[a]!!.adapterState = LoadState.LOADING
                val loaded = answers[a]!!.await()
                states[a]!!.adapterState = if (loaded) LoadState.LOADED else LoadState.FAILED
                loaded
            }, states)
        })
        val flow = PosBidFlow(items, windowSize)
        // Dispatchers.Main runs on the main looper, which Robolectric advances only when idled, so
        // the flow starts during idleFor below.
        CoroutineScope(Dispatchers.Main).launch { flow.startAuction { winner = it } }
        // 50 ms of looper time lets the first window of loads start before any answer.
        TestHost.idleFor(50)
        return flow to adapters
    }

    private fun answer(adapter: BellalinBaseBannerAdapter, loaded: Boolean) {
        answers[adapter]!!.complete(loaded)
        // Gives the flow time to react to the answer before the test checks.
        TestHost.idleFor(50)
    }

    @Test
    fun theFirstItemInPriorityOrderThatLoadsWins() {
        val (_, adapters) = auction(3, windowSize = 3)
        // Item 1 loads first, but item 0 ranks higher and is still loading, so there is no winner
        // yet.
        answer(adapters[1], true)
        assertNull("a later item loading first must not win", winner)
        answer(adapters[0], false)
        // Once item 0 fails, item 1 is the highest-ranked success and wins.
        assertEquals(adapters[1], winner?.adapter)
        assertEquals(LoadState.FAILED, states[adapters[0]]!!.adapterState)
    }

    @Test
    fun whenEveryItemFailsTheAuctionEndsOnTheLast() {
        val (_, adapters) = auction(2, windowSize = 2)
        answer(adapters[1], false)
        answer(adapters[0], false)
        // When every item fails, the flow still reports the last item, and its state shows FAILED.
        assertEquals(adapters[1], winner?.adapter)
        assertEquals(LoadState.FAILED, states[winner!!.adapter]!!.adapterState)
    }

    @Test
    fun aLineItemTimeoutCountsAsAFailureAndIsBroadcast() {
        // Line items time out after 100 ms; item 0 is never answered.
        val (_, adapters) = auction(2, windowSize = 2, timeout = 100)
        answer(adapters[1], true)
        // A wait is needed because the winner is known only once item 0 times out.
        assertTrue(TestHost.idleUntil { winner != null })
        assertEquals(adapters[1], winner?.adapter)
        val first = states[adapters[0]]!!
        // The item that timed out records LineItemTimeOut as its error.
        assertEquals(BellalinAdRequestStatus.AdapterAdRequestStatus.LineItemTimeOut, first.errorCode)
        // ADAPTER_LOAD broadcasts, as pairs of status and line item index read from the config
        // JSON.
        val statuses = shadowOf(activity.application).broadcastIntents
            .filter { it.action == Broadcaster.Action.ADAPTER_LOAD.toString() }
            .map { it.getStringExtra("adapter_status") to JSONObject(it.getStringExtra("adapter_load")!!).getInt("index") }
        // Item 1's success is broadcast when it loads, before item 0's timeout fires at 100 ms.
        assertEquals(listOf("LOAD_SUCCESS" to 1, "LOAD_TIMEOUT" to 0), statuses)
    }

    @Test
    fun theWindowLoadsItsBatchThenSlidesOnePerFinishedItem() {
        // Four items with a window of two.
        val (_, adapters) = auction(4, windowSize = 2)
        // The items of one batch start from different threads, in either order.
        assertEquals(listOf(0, 1), started.sorted())
        // Item 0 ending frees a place, so item 2 starts.
        answer(adapters[0], false)
        assertEquals(listOf(0, 1, 2), started.sorted())
        // Item 2 ending starts item 3, while item 1 is still loading.
        answer(adapters[2], false)
        assertEquals(listOf(0, 1, 2, 3), started.sorted())
    }

    @Test
    fun aTimerFiresUnlessStopped() {
        val timers = TimeoutManager()
        var fired = 0
        // The only timer expected to fire, adding 1.
        timers.start(AdFlowStage.AUCTION, 50) { fired++ }
        timers.start(AdFlowStage.SHOW, 50) { fired += 10 }
        // Stopped before its 50 ms pass, so its 10 is never added.
        timers.stop(AdFlowStage.SHOW)
        // Started again before it fires, a stage's timer replaces the earlier one.
        timers.start(AdFlowStage.SSWB, 50) { fired += 100 }
        timers.start(AdFlowStage.SSWB, 50) { fired += 100 }
        // Stops the replacing timer; if the first SSWB timer had kept running, fired would end at
        // 101.
        timers.stop(AdFlowStage.SSWB)
        assertTrue(TestHost.idleUntil(2000) { fired > 0 })
        // Extra time so that a late timer would still show in the count.
        TestHost.idleFor(200)
        // 1 means that only the AUCTION timer fired: not SHOW's 10, and neither SSWB 100.
        assertEquals(1, fired)
    }

    @Test
    fun theAdapterConfigurationFollowsTheMarkupAndTheNetwork() {
        val failures = mutableListOf<BellalinAdRequestStatus>()
        val listener = object : BannerPostBidManager.BannerViewListener {
            override fun onBannerReady(view: View) {}
            override fun onBannerExpanded(view: View) {}
            override fun onBannerCollapsed(view: View) {}
            override fun onAdClicked(extras: HashMap<String, Any>) {}
            override fun onAdRequestFailed(errorCode: BellalinAdRequestStatus) { failures.add(errorCode) }
            override fun onAdImpression() {}
            override fun onAdDisplayed() {}
            override fun onAdDisplayFailed() {}
            override fun onAdDismissed() {}
            override fun onUserLeftApplication() {}
        }
        // The manager's request fields are set directly below instead of going through a load.
        val manager = BannerPostBidManager(activity, PrimeModule.getConfig(ConfigType.MEDIATION_SERVER) as MediationServerConfig, listener)
        manager.bellalinAdResponse = BellalinAdResponse()
        manager.requestStartTime = 0
        // Only the network sample-hb has a bid token here.
        manager.adRequest = AdRequest(adSize = AdSize(320, 50), bidTokens = JSONObject().put("sample-hb", JSONObject().put("bidtoken", "token-1")))
        fun ad(s2s: Boolean, networkId: String) = BellalinAdResponse.Ads().apply {
            this.s2s = s2s
            this.networkId = networkId
            lineItemId = "li"
            // adm is Base64, and the configuration's adResponse is the decoded text.
            adm = Base64.encodeToString("markup".toByteArray(), Base64.DEFAULT)
        }

        manager.currentAd = ad(s2s = true, networkId = "")
        // An S2S ad is given to the Bellalin adapter, without a bid token.
        val s2s = manager.getAdapterConfiguration()!!
        assertEquals("Bellalin" to null, s2s.mTPName to s2s.mBidToken)
        assertEquals("markup", s2s.adResponse)

        manager.currentAd = ad(s2s = false, networkId = "sample-hb")
        // A header-bidding ad gets the Sample adapter and the token that was bid under its network
        // id.
        val hb = manager.getAdapterConfiguration()!!
        assertEquals("Sample" to "token-1", hb.mTPName to hb.mBidToken)

        // Markup from a network that does not bid is neither S2S nor header bidding.
        manager.currentAd = ad(s2s = false, networkId = "sample")
        // The configuration is null, and the listener hears InvalidAdMarkup once.
        assertNull(manager.getAdapterConfiguration())
        assertTrue(failures.single() is BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup)
    }
}
