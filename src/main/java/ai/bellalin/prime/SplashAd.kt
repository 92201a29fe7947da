package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinSplash
import ai.bellalin.core.Logger
import android.view.View

/**
 * Same flow as NativeAd, but with a SplashAdManager loader and the publisher's SplashCallbacks.
 */
class SplashAd: ExpandableAdRenderer<BellalinSplash>(), ExpandableAdRenderer.ExpandCallback {

    override val adType: AdType = AdType.SPLASH

    /**
     * A view is built only when the state machine is loaded and accepts the show event; any other
     * state logs a warning and returns null.
     */
    override fun getAdView(): View? {
        if (fsm.currentState() == AdState.STATE_LOADED) {
            if (fsm.transition(AdEvent.EVENT_AD_SHOW_CALLED)) {
                return ((loader as SplashAdManager).createSplashView(pubSettings.viewSettings()))
            }
        }else{
            Logger.log(1, "[Bellalin]", "Ad Load is not complete , please wait until the ad load is successfully loaded")
        }
        return null
    }

    override fun onFetchComplete() {
        // Without a live context the loader stays unset, so the SplashAdManager cast in getAdView
        // would fail.
        val context = contextRef.get()
        if (context != null) {
            loader = SplashAdManager(
                context,
                mediationServerConfig,
                this
            )
        }
    }

    override fun release() {
        super.destroy()
    }

    override fun onAdRequestFailed(errorCode: BellalinAdRequestStatus) {
        super.notifyRequestFailed(errorCode)
    }

    override fun onAdLoaded2() {
        // The splash instance is looked up through nativeRef; if it has been collected, the event
        // is dropped.
        val splashCallbacks = callbacks as BellalinSplash.SplashCallbacks
        val mn = splashCallbacks.nativeRef.get()
        if (mn != null) splashCallbacks.onAdLoadSucceeded(mn)
    }

    override fun onAdFetchFailed(requestStatus: BellalinAdRequestStatus) {
        val splashCallbacks = callbacks as BellalinSplash.SplashCallbacks
        val mn = splashCallbacks.nativeRef.get()
        if (mn != null) splashCallbacks.onAdLoadFailed(mn, requestStatus)
    }

    override fun onAdLoadFailed(requestStatus: BellalinAdRequestStatus) {
        val splashCallbacks = callbacks as BellalinSplash.SplashCallbacks
        val mn = splashCallbacks.nativeRef.get()
        if (mn != null) splashCallbacks.onAdLoadFailed(mn, requestStatus)
    }

    // Forwards a click together with its extra data
    override fun onAdDataReceived(map: HashMap<String, Any>) {
        val splashCallbacks = callbacks as BellalinSplash.SplashCallbacks
        val mn = splashCallbacks.nativeRef.get()
        if (mn != null) splashCallbacks.onAdClicked(mn, map)
    }

    // Reports an impression to the publisher's callbacks
    override fun onAdLoaded() {
        val splashCallbacks = callbacks as BellalinSplash.SplashCallbacks
        val mn = splashCallbacks.nativeRef.get()
        if (mn != null) splashCallbacks.onAdImpression(mn)
    }

    override fun onAdDisplayed() {
        val splashCallbacks = callbacks as BellalinSplash.SplashCallbacks
        val mn = splashCallbacks.nativeRef.get()
        if (mn != null) splashCallbacks.onAdDisplayed(mn)
    }

    /**
     * Display failures are not forwarded.
     */
    override fun onAdDisplayFailed() {
    }

    override fun onAdDismissed() {
        val splashCallbacks = callbacks as BellalinSplash.SplashCallbacks
        val mn = splashCallbacks.nativeRef.get()
        if (mn != null) splashCallbacks.onAdDismissed(mn)
    }

    // Reports that the user left the application
    override fun onAdClicked2() {
        val splashCallbacks = callbacks as BellalinSplash.SplashCallbacks
        val mn = splashCallbacks.nativeRef.get()
        if (mn != null) splashCallbacks.onUserLeftApplication(mn)
    }
}
