/*
 * Robolectric tests for ad event reporting, checked as the request paths and queries that the test
 * server records. Loaded banners show which trackers fire for a post-bid win and which adapter
 * load results are broadcast; direct AdEventReporter.sendTracker calls show how macros are filled,
 * which trackers header-bidding and S2S adapters skip, that the no-fill URL is sent too, and how
 * failed reports are retried. The server is shared, so its event list and reply status are reset
 * before each test.
 */
package ai.bellalin

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinBanner
import ai.bellalin.ads.core.protocol.BellalinAdResponse.AdTrackerType
import ai.bellalin.ads.listeners.BellalinBannerAdListener
import ai.bellalin.core.Broadcaster
import ai.bellalin.prime.AdEventReporter
import ai.bellalin.prime.InternalAdapterInfo
import android.os.SystemClock
import android.widget.LinearLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventTrackingTest {

    private val activity = TestHost.activity()
    private val server get() = TestHost.server

    @Before
    fun initialize() {
        TestHost.ensureInitialized(activity)
        // Events from earlier tests would break the exact-list assertions.
        server.events.clear()
        // A later test sets 500; each test starts with successful replies.
        server.eventStatus = 200
    }

    private fun loadBanner(adUnit: String) {
        var loaded = false
        val banner = BellalinBanner(activity, adUnit)
        // Each load gets a fresh content view holding only the new banner.
        LinearLayout(activity).also { activity.setContentView(it) }.addView(banner)
        banner.setBannerSize(AdSize(320, 50))
        banner.setAdListener(object : BellalinBannerAdListener() {
            override fun onAdLoadSucceeded(ad: BellalinBanner) { loaded = true }
        })
        banner.load()
        assertTrue(TestHost.idleUntil { loaded })
    }

    private fun recorded(prefix: String): List<String> {
        // Waits up to 3000 ms for the first matching event, then returns every match so that
        // single can check for exactly one.
        TestHost.idleUntil(3000) { server.events.any { it.startsWith(prefix) } }
        return server.events.filter { it.startsWith(prefix) }
    }

    @Test
    fun aLoadedAdsTrackersReachTheirUrlsWithTheirMacrosFilled() {
        // A minute after the process started, so that a figure counted from then stands out.
        SystemClock.sleep(60_000)
        // Taken after the one-minute sleep, so a latency counted from process start would exceed
        // the test's elapsed time.
        val start = SystemClock.elapsedRealtime()
        loadBanner("banner")
        // The adFill event names the winning line item with numeric auction and load latencies.
        assertTrue(recorded("/events/adFill?").single().matches(Regex("/events/adFill\\?li=banner-pb-2&al=\\d+&ll=\\d+")))
        val impression = Regex("/events/impression\\?li=banner-pb-2&rl=(\\d+)&cr=&imp=").matchEntire(recorded("/events/impression?").single())
        // The render latency runs from the response to the impression, within the test's own time.
        assertTrue(impression!!.groupValues[1].toLong() <= SystemClock.elapsedRealtime() - start)
        // The drop descriptor is form-encoded, spaces becoming plus signs.
        assertEquals("/events/networkNoFill?li=banner-pb-1&dr=AdapterError&dd=No+fill+for+banner-pb-1", recorded("/events/networkNoFill?").single())
        // The S2S ad of the response lost to the post-bid winner.
        assertEquals("/events/bidLoss?li=banner-s2s-1&dr=", recorded("/events/bidLoss?").single())
    }

    @Test
    fun eachPostBidLoadResultIsBroadcast() {
        loadBanner("banner")
        // Robolectric records each broadcast sent through the application; only adapter load
        // broadcasts are kept.
        val results = shadowOf(activity.application).broadcastIntents
            .filter { it.action == Broadcaster.Action.ADAPTER_LOAD.toString() }
            .map { it.getStringExtra("adapter_status") to it.getStringExtra("adapter_load") }
        // One post-bid line item failed with fill false and one succeeded.
        assertEquals(setOf("LOAD_FAILURE" to "{\"fill\":false}", "LOAD_SUCCESS" to "{}"), results.toSet())
    }

    private fun send(info: InternalAdapterInfo, type: AdTrackerType) {
        AdEventReporter.sendTracker(info, type)
        // 300 ms of idling lets the tracker request reach the server.
        TestHost.idleFor(300)
    }

    @Test
    fun eachFigureFillsTheMacroOfItsOwnName() {
        val url = "${server.baseUrl}/events/macros?nl=\$NETWORK_LATENCY&al=\$AUCTION_LATENCY&ll=\$LOAD_LATENCY&rl=\$RENDER_LATENCY" +
            "&dr=\$DROP_REASON&dd=\$DROP_DESCRIPTOR&cr=\$CR_ID&imp=\$IMP"
        val info = InternalAdapterInfo(
            adTrackers = mapOf(AdTrackerType.TRACKER_IMPRESSION to listOf(url)),
            networkLatency = 1, auctionLatency = 20, loadLatency = 300, renderLatency = 4,
            dropReason = "Reason", dropDescriptor = "a b&c", creativeId = "cr-1", impressionId = "imp-1",
        )
        send(info, AdTrackerType.TRACKER_IMPRESSION)
        // ll is 320, the load latency 300 plus the auction latency 20, while the other figures go
        // in as given; "a b&c" is encoded to a+b%26c.
        assertEquals("/events/macros?nl=1&al=20&ll=320&rl=4&dr=Reason&dd=a+b%26c&cr=cr-1&imp=imp-1", recorded("/events/macros").single())
    }

    @Test
    fun headerBiddingAndS2sAdaptersSkipTheNetworkTrackers() {
        // One tracker URL per type, its path named after the tracker.
        val trackers = AdTrackerType.values().associateWith { listOf("${server.baseUrl}/events/${it.getTrackerName()}") }
        send(InternalAdapterInfo(isHbAdapter = true, adTrackers = trackers), AdTrackerType.TRACKER_NETWORK_LOAD)
        send(InternalAdapterInfo(isS2SAd = true, adTrackers = trackers), AdTrackerType.TRACKER_NETWORK_FILL)
        send(InternalAdapterInfo(isHbAdapter = true, adTrackers = trackers), AdTrackerType.TRACKER_NETWORK_NO_FILL)
        send(InternalAdapterInfo(isS2SAd = true, adTrackers = trackers), AdTrackerType.TRACKER_IMPRESSION)
        send(InternalAdapterInfo(adTrackers = trackers), AdTrackerType.TRACKER_NETWORK_LOAD)
        // Header bidding skips network load and no-fill, S2S skips network fill; only the S2S
        // impression and the plain adapter's network load arrive, in send order.
        assertEquals(listOf("/events/impression", "/events/networkLoad"), server.events.toList())
    }

    @Test
    fun theNoFillUrlIsSentBesideTheNoFillTrackers() {
        val info = InternalAdapterInfo(
            adTrackers = mapOf(AdTrackerType.TRACKER_AD_NO_FILL to listOf("${server.baseUrl}/events/tracker?dr=\$DROP_REASON")),
            noAdFillEventUrl = "${server.baseUrl}/events/url?dr=\$DROP_REASON", dropReason = "NoFill",
        )
        send(info, AdTrackerType.TRACKER_AD_NO_FILL)
        // DROP_REASON is filled in both the tracker and the no-fill URL.
        assertEquals(setOf("/events/tracker?dr=NoFill", "/events/url?dr=NoFill"), server.events.toSet())
    }

    @Test
    fun aFailedReportIsSentAgainUntilItsAttemptsRunOut() {
        // Every report now gets a 500 and counts as failed.
        server.eventStatus = 500
        val info = InternalAdapterInfo(adTrackers = mapOf(AdTrackerType.TRACKER_CLICK to listOf("${server.baseUrl}/events/retried")))
        send(info, AdTrackerType.TRACKER_CLICK)
        // maxRetries is 3 in all, 200 ms apart.
        assertTrue(TestHost.idleUntil(3000) { server.events.size >= 3 })
        TestHost.idleFor(1000)
        // After a further second there are still exactly three attempts.
        assertEquals(List(3) { "/events/retried" }, server.events.toList())
    }
}
