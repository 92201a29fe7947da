/*
 * Loads native and splash ads against TestHost's server and checks the view each one gives: there
 * is none before the load, it is handed out once, it reuses the convert view and it takes the
 * configured parent width. The view is built by the adapters' adView, so attaching it to layout,
 * clicking it and removing it produces the displayed, impression, clicked, left and dismissed
 * callbacks. A last test covers the no-fill paths, including the removal of the losing adapter's
 * listener.
 */
package ai.bellalin

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinNative
import ai.bellalin.ads.BellalinNativeAdViewConfiguration
import ai.bellalin.ads.BellalinSplash
import ai.bellalin.ads.ImpressionData
import ai.bellalin.ads.listeners.BellalinNativeAdListener
import ai.bellalin.ads.listeners.BellalinSplashAdListener
import ai.bellalin.prime.NativeAd
import ai.bellalin.prime.NativeAdManager
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeSplashTest {

    private val activity = TestHost.activity()
    /**
     * Set as the activity's content, so views added to it are attached to a window and fire their
     * attach and detach listeners.
     */
    private val layout = LinearLayout(activity).also { activity.setContentView(it) }
    private val events = mutableListOf<String>()
    private var failure: BellalinAdRequestStatus? = null

    private val nativeListener = object : BellalinNativeAdListener() {
        override fun onAdLoadSucceeded(ad: BellalinNative) { events.add("loaded") }
        override fun onAdLoadFailed(ad: BellalinNative, status: BellalinAdRequestStatus) { failure = status }
        override fun onAdImpression(ad: BellalinNative, impressionData: ImpressionData?) { events.add("impression") }
        override fun onAdDisplayed(ad: BellalinNative) { events.add("displayed") }
        override fun onAdClicked(ad: BellalinNative, params: HashMap<String, Any>) { events.add("clicked") }
        override fun onUserLeftApplication(ad: BellalinNative) { events.add("left") }
        override fun onAdDismissed(ad: BellalinNative) { events.add("dismissed") }
    }

    @Before
    fun initialize() {
        TestHost.ensureInitialized(activity)
    }

    /**
     * Each configuration gives the parent a width of 300, which buildView applies as the view's
     * layout width; convert, when given, is offered for reuse.
     */
    private fun viewConfig(convert: TextView? = null) = BellalinNativeAdViewConfiguration.Builder().setParentView(layout).setParentViewWdith(300)
        .apply { convert?.let { setConvertView(it) } }.build()

    @Test
    fun aNativeAdGivesItsViewOnceLoaded() {
        val ad = BellalinNative(activity, "native", AdSize(320, 250))
        ad.setAdListener(nativeListener)
        ad.load()
        // Called right after load(), before the looper runs, so nothing has loaded yet.
        assertNull("no view before the load completes", ad.getAdView(viewConfig()))
        assertTrue(TestHost.idleUntil { "loaded" in events })
        val convert = TextView(activity)
        val view = ad.getAdView(viewConfig(convert)) as TextView
        // The ad fills the convert view it was given instead of making a new one.
        assertSame(convert, view)
        // Without markup the text is the network name and line item id.
        assertEquals("Sample native-pb-2", view.text.toString())
        assertEquals(300, view.layoutParams.width)
        // A second call, after the view was handed out, gives null.
        assertNull("the view is given once", ad.getAdView(viewConfig()))
        // Attaching adds displayed and impression, the click adds clicked and left, and removing
        // the view adds dismissed.
        layout.addView(view)
        view.performClick()
        layout.removeView(view)
        assertEquals(listOf("loaded", "displayed", "impression", "clicked", "left", "dismissed"), events)
    }

    @Test
    fun aSplashAdGivesItsViewOnceLoaded() {
        val splashEvents = mutableListOf<String>()
        val ad = BellalinSplash(activity, "splash", AdSize(360, 640))
        ad.setAdListener(object : BellalinSplashAdListener() {
            override fun onAdLoadSucceeded(ad: BellalinSplash) { splashEvents.add("loaded") }
            override fun onAdImpression(ad: BellalinSplash, impressionData: ImpressionData?) { splashEvents.add("impression") }
            override fun onAdDisplayed(ad: BellalinSplash) { splashEvents.add("displayed") }
            override fun onAdClicked(ad: BellalinSplash, params: HashMap<String, Any>) { splashEvents.add("clicked") }
            override fun onUserLeftApplication(ad: BellalinSplash) { splashEvents.add("left") }
            override fun onAdDismissed(ad: BellalinSplash) { splashEvents.add("dismissed") }
        })
        ad.load()
        assertTrue(TestHost.idleUntil { "loaded" in splashEvents })
        // A splash ad gives its view through the same configuration, here with no convert view.
        val view = ad.getAdView(viewConfig())!!
        assertEquals("Sample splash-pb-1", (view as TextView).text.toString())
        layout.addView(view)
        view.performClick()
        layout.removeView(view)
        assertEquals(listOf("loaded", "displayed", "impression", "clicked", "left", "dismissed"), splashEvents)
    }

    @Test
    fun whenNoLineItemFillsTheLoadFailsAndTheLosersAreInvalidated() {
        val ad = BellalinNative(activity, "native-nofill", AdSize(320, 250))
        ad.setAdListener(nativeListener)
        ad.load()
        assertTrue(TestHost.idleUntil { failure != null })
        assertEquals(BellalinAdRequestStatus.AuctionNoFill, failure)
        // Reads the private adManager by reflection to reach the native manager's adapter states.
        val controller = BellalinNative::class.java.getDeclaredField("adManager").apply { isAccessible = true }.get(ad) as NativeAd
        // single() also checks that exactly one adapter was tried for this unit.
        val loser = (controller.loader as NativeAdManager).adapterStates.keys.single()
        // The loser's listener has been cleared, so any late callback from it reaches no one.
        assertNull(loser.adapterListener)
        // Reset so that the next wait sees only the second ad's outcome.
        failure = null
        BellalinNative(activity, "no-such-unit", AdSize(320, 250)).apply { setAdListener(nativeListener); load() }
        assertTrue(TestHost.idleUntil { failure != null })
        // An unknown unit fails with NoFill, unlike the AuctionNoFill of a unit whose line items
        // all fail.
        assertEquals(BellalinAdRequestStatus.NoFill, failure)
    }
}
