/*
 * Mirrors the native renderer for splash ads. onFetchComplete builds a SplashAdManager from the
 * weakly held context. The adView getter asks that manager to create a splash view from the
 * publisher's nativeConfig, once the state machine is loaded and accepts the show event. Loader
 * callbacks are relayed to the publisher listener cast to BellalinSplash.SplashCallbacks. The
 * BellalinSplash instance is resolved through the weak splashRef, and the event is dropped if it
 * is gone. Load completion and request failure are reported through the base class.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinSplash
import ai.bellalin.core.Logger
import android.view.View

/**
 * Acts both as renderer and as the ExpandCallback, so expansion events reach the same state
 * machine that gates showing.
 */
class SplashAd: ExpandableAdRenderer<BellalinSplash>(), ExpandableAdRenderer.ExpandCallback {

    override fun getAdType(): AdType = AdType.SPLASH

    override val adView: View?
        get() {
        // Showing is gated on STATE_LOADED; a refused show transition returns null without the log
        // message.
        if (fsm.currentState() == AdState.STATE_LOADED) {
            if (fsm.handleEvent(AdEvent.EVENT_AD_SHOW_CALLED)) {
                // Relies on loader being the SplashAdManager created in onFetchComplete; the
                // splash view is built from the same nativeConfig setting the native renderer
                // uses.
                return (loader as SplashAdManager).createSplashView(mPubSettings.nativeConfig)
            }
        }else{
            Logger.log(1, "[Bellalin]", "Ad Load is not complete , please wait until the ad load is successfully loaded")
        }
        return null
    }

    override fun onFetchComplete() {
        val context = mContextRef.get()
        // When the context is already collected, no manager is created.
        if (context != null) {
            loader = SplashAdManager(
                context,
                mMediationServerConfig,
                this
            )
        }
    }

    fun release() {
        super.destroy()
    }

    override fun onAdRequestFailed(errorCode: BellalinAdRequestStatus) {
        super.reportLoadFailure(errorCode)
    }

    override fun onAdLoadSucceeded() {
        // The splash instance is looked up through splashRef; if it has been collected, the event
        // is dropped.
        val splashCallbacks = mPubListener as BellalinSplash.SplashCallbacks
        val ad = splashCallbacks.splashRef.get()
        if (ad != null) splashCallbacks.onAdLoadSucceeded(ad)
    }

    override fun onFetchFailed(requestStatus: BellalinAdRequestStatus) {
        // A failed fetch reaches the publisher as onAdLoadFailed, the same callback a failed load
        // uses, so both arrive through one method.
        val splashCallbacks = mPubListener as BellalinSplash.SplashCallbacks
        val ad = splashCallbacks.splashRef.get()
        if (ad != null) splashCallbacks.onAdLoadFailed(ad, requestStatus)
    }

    override fun onAdLoadFailed(requestStatus: BellalinAdRequestStatus) {
        val splashCallbacks = mPubListener as BellalinSplash.SplashCallbacks
        val ad = splashCallbacks.splashRef.get()
        if (ad != null) splashCallbacks.onAdLoadFailed(ad, requestStatus)
    }

    // Forwards a click together with its extra data
    override fun onAdClicked(extras: HashMap<String, Any>) {
        val splashCallbacks = mPubListener as BellalinSplash.SplashCallbacks
        val ad = splashCallbacks.splashRef.get()
        if (ad != null) splashCallbacks.onAdClicked(ad, extras)
    }

    // Reports an impression to the publisher's callbacks
    override fun onAdImpression() {
        val splashCallbacks = mPubListener as BellalinSplash.SplashCallbacks
        val ad = splashCallbacks.splashRef.get()
        if (ad != null) splashCallbacks.onAdImpression(ad)
    }

    override fun onAdDisplayed() {
        val splashCallbacks = mPubListener as BellalinSplash.SplashCallbacks
        val ad = splashCallbacks.splashRef.get()
        if (ad != null) splashCallbacks.onAdDisplayed(ad)
    }

    override fun onAdDisplayFailed() {
    }

    override fun onAdDismissed() {
        val splashCallbacks = mPubListener as BellalinSplash.SplashCallbacks
        val ad = splashCallbacks.splashRef.get()
        if (ad != null) splashCallbacks.onAdDismissed(ad)
    }

    // Reports that the user left the application
    override fun onUserLeftApplication() {
        val splashCallbacks = mPubListener as BellalinSplash.SplashCallbacks
        val ad = splashCallbacks.splashRef.get()
        if (ad != null) splashCallbacks.onUserLeftApplication(ad)
    }

    override fun onAdLoadComplete() {
        reportLoadSuccess()
    }

    override fun onExpand() {
        // Expansion only advances the state machine; nothing goes to the publisher.
        fsm.handleEvent(AdEvent.EVENT_AD_EXPAND)
    }
}
