/*
 * Robolectric tests that drive BellalinBanner against the test server held by TestHost, one ad
 * unit per scenario. The shared listener appends each callback's name to events and records the
 * failure status, and shownText waits for either outcome before reading the rendered TextView.
 * Tests cover post-bid, header-bidding, S2S and fallback loads, the failure statuses, a root
 * config that disables monetization, refresh across the activity lifecycle, software drawing and
 * the XML ad unit parser.
 */
package ai.bellalin

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinBanner
import ai.bellalin.ads.ImpressionData
import ai.bellalin.ads.listeners.BellalinBannerAdListener
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.core.BaseModule
import ai.bellalin.core.ConfigType
import ai.bellalin.prime.BannerAdController
import ai.bellalin.prime.BannerPostBidManager
import ai.bellalin.prime.PrimeModule
import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BannerTest {

    /**
     * The controller is kept so that the refresh test can pause, stop and restart the activity.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    /**
     * The banners are added to this layout so they are attached to the activity's window.
     */
    private val layout = LinearLayout(activity).also { activity.setContentView(it) }
    /**
     * Callback names in arrival order; tests compare the exact list.
     */
    private val events = mutableListOf<String>()
    /**
     * Set only by onAdLoadFailed; failureOf clears it before each load.
     */
    private var failure: BellalinAdRequestStatus? = null

    private val listener = object : BellalinBannerAdListener() {
        override fun onAdLoadSucceeded(ad: BellalinBanner) { events.add("loaded") }
        override fun onAdLoadFailed(ad: BellalinBanner, status: BellalinAdRequestStatus) { failure = status; events.add("failed") }
        override fun onAdImpression(ad: BellalinBanner, impressionData: ImpressionData?) { events.add("impression") }
        override fun onAdClicked(ad: BellalinBanner, params: HashMap<String, Any>) { events.add("clicked") }
        override fun onUserLeftApplication(ad: BellalinBanner) { events.add("left") }
    }

    @Before
    fun initialize() {
        TestHost.ensureInitialized(activity)
    }

    /**
     * The listener is set before load so that no callback is missed.
     */
    private fun load(adUnit: String, size: AdSize = AdSize(320, 50)): BellalinBanner {
        val banner = BellalinBanner(activity, adUnit)
        layout.addView(banner)
        banner.setBannerSize(size)
        banner.setAdListener(listener)
        banner.load()
        return banner
    }

    private fun shownText(banner: BellalinBanner): String {
        // The assertion message lists the events seen so far when neither outcome arrived in time.
        assertTrue("no banner outcome: $events", TestHost.idleUntil { "loaded" in events || failure != null })
        assertNull(failure)
        // The ad is rendered as a TextView in the first child; its text names the line item shown.
        return (banner.getChildAt(0) as TextView).text.toString()
    }

    @Test
    fun loadsAPostBidBannerAndReportsItsEvents() {
        val banner = load("banner")
        assertEquals("Sample banner-pb-2", shownText(banner))
        banner.getChildAt(0).performClick()
        // The impression is reported before the load success, and a click gives clicked followed
        // by left.
        assertEquals(listOf("impression", "loaded", "clicked", "left"), events)
    }

    @Test
    fun loadedLineItemsThatLoseThePostBidAuctionAreReleased() {
        // The second line item loads first, the first one wins when it loads.
        val banner = load("banner-two-fills")
        assertEquals("Sample banner-pb-1", shownText(banner))
        // Reads the private field adManager, whose loader is the post-bid manager for this unit.
        val adController = ReflectionHelpers.getField<BannerAdController>(banner, "adManager")
        val manager = adController.loader as BannerPostBidManager
        // Splits the adapters into the one that won and all the others.
        val (winner, losers) = manager.adapterStates.keys.partition { it == manager.currentAdapter }
        assertNotNull(winner.single().adapterListener)
        // isNotEmpty keeps the check from passing when there is no loser, since all is true on an
        // empty list.
        assertTrue(losers.isNotEmpty() && losers.all { it.adapterListener == null })
    }

    @Test
    fun aSizeSetBeforeTheBannerIsAddedIsKeptAndReattachingLeavesNoListenerBehind() {
        val banner = BellalinBanner(activity, "banner-s2s")
        banner.setBannerSize(AdSize(320, 50))
        banner.setAdListener(listener)
        val observer = activity.window.decorView.viewTreeObserver
        // Reads the observer's private list of global layout listeners; a null list counts as 0.
        fun layoutListeners() = ReflectionHelpers.getField<Any?>(observer, "mOnGlobalLayoutListeners")
            ?.let { ReflectionHelpers.callInstanceMethod<Int>(it, "size") } ?: 0
        val before = layoutListeners()
        // Added with wrap_content params, the banner waits for a layout size while attached.
        repeat(3) { layout.addView(banner); layout.removeView(banner) }
        // Three attach and detach cycles must leave the listener count where it was, so each
        // detach removes what the attach added.
        assertEquals(before, layoutListeners())
        layout.addView(banner)
        banner.load()
        // The size set before the banner was added is still used by the load.
        assertEquals("Bellalin banner", shownText(banner))
    }

    @Test
    fun eachMediationPathShowsItsAd() {
        assertEquals("Bellalin banner", shownText(load("banner-s2s")))
        events.clear()
        assertEquals("Sample banner bid", shownText(load("banner-hb")))
        // The header-bidding request carries a non-empty bid token for sample-hb under
        // ext.tpnsdks.
        val token = TestHost.server.bidRequests.last().getJSONObject("ext").getJSONObject("tpnsdks").getJSONObject("sample-hb")
        assertTrue(token.getString("bidtoken").isNotEmpty())
        events.clear()
        // Every post-bid line item fails: the S2S ad of the response is loaded instead.
        assertEquals("Bellalin banner", shownText(load("banner-fallback")))
    }

    /**
     * Returns null when no failure arrives before idleUntil gives up.
     */
    private fun failureOf(adUnit: String, size: AdSize = AdSize(320, 50)): BellalinAdRequestStatus? {
        failure = null
        load(adUnit, size)
        TestHost.idleUntil { failure != null }
        return failure
    }

    @Test
    fun failuresReachTheListener() {
        // A zero width fails the load before any request, with InvalidAdSize.
        assertEquals(BellalinAdRequestStatus.InvalidAdSize, failureOf("banner", AdSize(0, 50)))
        assertEquals(BellalinAdRequestStatus.NoFill, failureOf("no-such-unit"))
        assertEquals(BellalinAdRequestStatus.AuctionTimeOut, failureOf("banner-auction-timeout"))
        assertEquals(BellalinAdRequestStatus.RenderTimeout, failureOf("banner-render-timeout"))
    }

    @Test
    fun monetizationDisabledByTheRootConfigFailsEveryLoad() {
        // The finally block points the configs URL back at TestHost.server and refreshes the root
        // config, so later tests see monetization on again.
        val disabled = TestHost.startServer("stubs/data-disabled")
        try {
            runBlocking { PrimeModule.refreshConfigs(arrayOf(ConfigType.ROOT), true) }
            assertTrue((PrimeModule.getConfig(ConfigType.ROOT) as RootConfig).sdk!!.disabled)
            fun bids() = TestHost.server.bidRequests.count { it.getString("adUnit") == "banner-s2s" }
            // Bid requests for the unit before the load; the count must not change.
            val bids = bids()
            assertEquals(BellalinAdRequestStatus.MonetizationDisabled, failureOf("banner-s2s"))
            // No ad is asked for while monetization is off.
            TestHost.idleFor(300)
            assertEquals(bids, bids())
        } finally {
            disabled.stop()
            System.setProperty(BaseModule.CONFIGS_URL_PROPERTY, TestHost.server.configsUrl)
            runBlocking { PrimeModule.refreshConfigs(arrayOf(ConfigType.ROOT), true) }
        }
    }

    @Test
    fun refreshesWhileTheActivityIsStartedUntilDestroyed() {
        val banner = load("banner-refresh")
        fun requests() = TestHost.server.bidRequests.count { it.getString("adUnit") == "banner-refresh" }
        // At least 3 requests means the first load and at least two refreshes.
        assertTrue("no refresh", TestHost.idleUntil { requests() >= 3 })
        controller.pause().stop()
        // 400 ms lets requests already under way land before the stopped count is taken.
        TestHost.idleFor(400)
        val stopped = requests()
        TestHost.idleFor(800)
        // 800 ms more with no new request shows refresh paused while stopped.
        assertEquals(stopped, requests())
        controller.start()
        assertTrue("refresh did not resume", TestHost.idleUntil { requests() > stopped })
        banner.destroy()
        TestHost.idleFor(400)
        val destroyed = requests()
        // After destroy, refresh stays off even though the activity is started.
        TestHost.idleFor(800)
        assertEquals(destroyed, requests())
    }

    @Test
    fun disabledHardwareAccelerationDrawsTheAdInSoftware() {
        val banner = BellalinBanner(activity, "banner-s2s")
        layout.addView(banner)
        banner.setBannerSize(AdSize(320, 50))
        banner.setAdListener(listener)
        banner.disableHardwareAcceleration()
        banner.load()
        shownText(banner)
        // disableHardwareAcceleration before load makes the rendered child use a software layer.
        assertEquals(View.LAYER_TYPE_SOFTWARE, banner.getChildAt(0).layerType)
    }

    /** The XML attribute's parser: inflating needs compiled layouts, which a library test lacks. */
    @Test
    fun xmlAdUnitIdMustHaveTheAdUnitPrefix() {
        // parseAdUnitId is private, so it is reached through reflection.
        val parse = BellalinBanner::class.java.getDeclaredMethod("parseAdUnitId", String::class.java)
        parse.isAccessible = true
        val banner = BellalinBanner(activity, "banner")
        // The prefix matches in either case and spaces are trimmed: " AdUnit- 42 " gives "42", a
        // bare prefix gives "", and a string without "adUnit-" gives null.
        assertEquals("42", parse.invoke(banner, " AdUnit- 42 "))
        assertEquals("", parse.invoke(banner, "adUnit-   "))
        assertNull(parse.invoke(banner, "plid-0123456789"))
        assertNull(parse.invoke(banner, "adUnit"))
    }
}
