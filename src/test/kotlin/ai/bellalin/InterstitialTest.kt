/*
 * Drives interstitial and rewarded ads end to end under Robolectric against TestHost's server,
 * recording each listener callback as a word in events so that whole callback sequences can be
 * compared. Each test makes an ad through loaded(), which waits for a load outcome, then usually
 * shows it with showTapAndClose(), which taps and closes the adapter's dialog. Some tests reach
 * the ad's private controller by reflection to read its state machine or to shorten its show
 * timeout. Tests rely on TestHost initializing the SDK once, in initialize(), and then reusing it.
 */
package ai.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinInterstitial
import ai.bellalin.ads.ImpressionData
import ai.bellalin.ads.listeners.BellalinInterstitialAdListener
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.core.AdSizeProvider
import ai.bellalin.core.ConfigType
import ai.bellalin.prime.AdState
import ai.bellalin.prime.InterstitialController
import ai.bellalin.prime.PrimeModule
import ai.bellalin.prime.RewardedManager
import android.view.ViewGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {

    private val activity = TestHost.activity()
    /**
     * Callback names in arrival order. The adapter's dialog adds displayed then impression when
     * shown, clicked then left on a tap, and dismissed on close, which is the order the tests
     * assert.
     */
    private val events = mutableListOf<String>()
    /**
     * Last failure status seen: loaded() requires it to stay null, and some tests wait for it to
     * become non-null.
     */
    private var failure: BellalinAdRequestStatus? = null
    /**
     * Rewards of the latest unlock, overwritten by each rewarded ad that reports them.
     */
    private var rewards: Map<Any, Any>? = null

    /**
     * One listener serves every ad a test makes, so events from successive ads pile up in the list
     * unless the test clears it.
     */
    private val listener = object : BellalinInterstitialAdListener() {
        override fun onAdLoadSucceeded(ad: BellalinInterstitial) { events.add("loaded") }
        override fun onAdLoadFailed(ad: BellalinInterstitial, status: BellalinAdRequestStatus) { failure = status; events.add("failed") }
        override fun onAdDisplayed(ad: BellalinInterstitial) { events.add("displayed") }
        override fun onAdImpression(ad: BellalinInterstitial, impressionData: ImpressionData?) { events.add("impression") }
        override fun onAdClicked(ad: BellalinInterstitial, params: HashMap<String, Any>) { events.add("clicked") }
        override fun onUserLeftApplication(ad: BellalinInterstitial) { events.add("left") }
        override fun onRewardsUnlocked(ad: BellalinInterstitial, rewards: Map<Any, Any>?) { this@InterstitialTest.rewards = rewards; events.add("rewarded") }
        override fun onAdDisplayFailed(ad: BellalinInterstitial) { events.add("displayFailed") }
        override fun onAdDismissed(ad: BellalinInterstitial) { events.add("dismissed") }
    }

    @Before
    fun initialize() {
        TestHost.ensureInitialized(activity)
    }

    /**
     * Waits up to idleUntil's default ten seconds for either outcome; the first assert fails,
     * showing the events so far, when neither came, and the second when the load failed.
     */
    private fun loaded(adUnit: String): BellalinInterstitial {
        val ad = BellalinInterstitial(activity, adUnit)
        ad.setAdListener(listener)
        ad.load()
        assertTrue("no outcome: $events", TestHost.idleUntil { "loaded" in events || failure != null })
        assertNull(failure)
        return ad
    }

    /** The user taps the shown ad, then closes it. */
    private fun showTapAndClose(ad: BellalinInterstitial) {
        ad.show()
        TestHost.idleUntil { "displayed" in events }
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's content frame holds the TextView that showDialog set, so its first child is
        // the ad; clicking it adds clicked and left.
        dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        // Dismissing runs the dialog's dismiss listener, which ends the ad; a rewarded adapter
        // reports its rewards first.
        dialog.dismiss()
        TestHost.idleUntil { "dismissed" in events }
    }

    @Test
    fun anInterstitialLoadsShowsAndLoadsAgainAfterItIsDismissed() {
        val ad = loaded("interstitial")
        assertTrue(ad.isAdReady())
        // The request carries the screen's size, in dp, the right way round.
        val screen = AdSizeProvider.getScreenSize()
        // The adSize object of the most recent bid request the server received.
        val size = TestHost.server.bidRequests.last().getJSONObject("adSize")
        assertEquals(screen.width to screen.height, size.getInt("width") to size.getInt("height"))
        // On a square screen, swapped width and height would still pass the check above, so the
        // sides must differ.
        assertTrue(screen.width != screen.height)
        showTapAndClose(ad)
        assertEquals(listOf("loaded", "displayed", "impression", "clicked", "left", "dismissed"), events)
        // Cleared so that the wait below sees only the second load's callback.
        events.clear()
        ad.load()
        assertTrue(TestHost.idleUntil { "loaded" in events })
    }

    @Test
    fun aRewardedAdUnlocksTheResponsesRewardsElseTheAdapters() {
        showTapAndClose(loaded("rewarded"))
        // rewarded falls between left and dismissed because the rewarded adapter reports the
        // reward action just before dismissal when its dialog closes.
        assertEquals(listOf("loaded", "displayed", "impression", "clicked", "left", "rewarded", "dismissed"), events)
        assertEquals(mapOf<Any, Any>("coins" to 5), rewards)
        events.clear()
        // The second ad uses the same listener, so rewards now holds this ad's map in place of the
        // first one's.
        showTapAndClose(loaded("rewarded-pb"))
        assertEquals(mapOf<Any, Any>("gems" to 2), rewards)
    }

    @Test
    fun headerBiddingAndFallbackAdsLoad() {
        loaded("interstitial-hb")
        events.clear()
        // The post-bid line item fails: the S2S ad of the response loads instead.
        loaded("interstitial-fallback")
    }

    @Test
    fun whenNoLineItemFillsTheLoadFailsWithAuctionNoFill() {
        // Not through loaded(), which would fail on the non-null failure; the test waits for the
        // failure itself.
        BellalinInterstitial(activity, "interstitial-nofill").apply { setAdListener(listener); load() }
        TestHost.idleUntil { failure != null }
        assertEquals(BellalinAdRequestStatus.AuctionNoFill, failure)
    }

    /**
     * Reads the ad's private adManager field by reflection; the cast expects an interstitial's
     * manager to be an InterstitialController.
     */
    private fun controllerOf(ad: BellalinInterstitial): InterstitialController =
        BellalinInterstitial::class.java.getDeclaredField("adManager").apply { isAccessible = true }.get(ad) as InterstitialController

    @Test
    fun theStateMachineAllowsOneLoadAndShowsOnlyALoadedAd() {
        val ad = BellalinInterstitial(activity, "interstitial")
        ad.setAdListener(listener)
        val controller = controllerOf(ad)
        // A show before any load is expected to change nothing, leaving the machine in
        // STATE_CREATED.
        ad.show()
        assertEquals(AdState.STATE_CREATED, controller.fsm.currentState())
        ad.load()
        // Made while the first load is in flight; it is expected to be refused with InternalError,
        // reported before the first load succeeds.
        ad.load()
        TestHost.idleUntil { "loaded" in events }
        // The second load, made while loading, was refused; the first one went on.
        assertEquals(listOf("failed", "loaded"), events)
        assertEquals(BellalinAdRequestStatus.InternalError, failure)
        assertEquals(AdState.STATE_LOADED, controller.fsm.currentState())
        ad.show()
        // show() moves the state to STATE_RENDERED at once, before the displayed callback arrives
        // on the looper.
        assertEquals(AdState.STATE_RENDERED, controller.fsm.currentState())
        TestHost.idleUntil { "displayed" in events }
        ShadowDialog.getLatestDialog().dismiss()
        TestHost.idleUntil { "dismissed" in events }
        // Dismissal returns the machine to STATE_CREATED, ready for a new load.
        assertEquals(AdState.STATE_CREATED, controller.fsm.currentState())
    }

    @Test
    fun anAdThatDoesNotDisplayInTimeFailsToDisplay() {
        val ad = loaded("interstitial")
        // The ad's network never shows it: its dialog is not opened.
        val controller = controllerOf(ad)
        val configs = controller.mMediationClientConfig.interstitial!!
        val showTimeOut = configs.showTimeOut
        // Cut to 100 ms so the failure comes quickly; the old value is restored in finally because
        // this config object stays in use for the class's later tests.
        configs.showTimeOut = 100
        (controller.loader as ai.bellalin.prime.InterstitialAdManager).currentAdapter = null
        // With the current adapter cleared, no dialog opens, so the show can end only through its
        // timeout.
        try {
            ad.show()
            assertTrue(TestHost.idleUntil { "displayFailed" in events })
        } finally {
            configs.showTimeOut = showTimeOut
        }
        assertFalse("displayed" in events)
        // A failed display also returns the state machine to STATE_CREATED.
        assertEquals(AdState.STATE_CREATED, controller.fsm.currentState())
    }

    @Test
    fun rewardsAreReadFromTheResponseObject() {
        // Built directly on the mediation server config; its listener does nothing, because only
        // parseRewards is exercised.
        val manager = RewardedManager(activity, PrimeModule.getConfig(ConfigType.MEDIATION_SERVER) as MediationServerConfig, object : RewardedManager.RewardedListener {
            override fun onRewardEarned(rewards: Map<Any, Any>?) {}
            override fun onRewardedLoaded() {}
            override fun onAdClicked(extras: HashMap<String, Any>) {}
            override fun onAdRequestFailed(errorCode: BellalinAdRequestStatus) {}
            override fun onAdImpression() {}
            override fun onAdDisplayed() {}
            override fun onAdDisplayFailed() {}
            override fun onAdDismissed() {}
            override fun onUserLeftApplication() {}
        })
        // Each key of the JSON object becomes a map key with its value, whether number or string.
        assertEquals(mapOf<Any, Any>("coins" to 5, "kind" to "gold"), manager.parseRewards(JSONObject("""{"coins": 5, "kind": "gold"}""")))
        // A null response object yields an empty map, not null.
        assertEquals(emptyMap<Any, Any>(), manager.parseRewards(null))
    }
}
