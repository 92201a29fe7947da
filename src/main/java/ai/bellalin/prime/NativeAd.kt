/*
 * Adapts the generic expandable renderer to native ads. Once the server fetch completes, it builds
 * a NativeAdManager as the loader. The adView getter hands out that manager's view only after the
 * state machine is loaded and accepts the show event. Loader events are forwarded to the publisher
 * listener, cast to BellalinNative.NativeCallbacks. Load completion and request failure go back to
 * the base class's reportLoadSuccess and reportLoadFailure instead.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinNative
import ai.bellalin.core.Logger
import android.view.View

/**
 * Renders a native ad once loading is done and relays loader events to the publisher's
 * NativeCallbacks, resolved through a weak reference to the BellalinNative.
 */
class NativeAd: ExpandableAdRenderer<BellalinNative>(), ExpandableAdRenderer.ExpandCallback {

    override fun getAdType(): AdType = AdType.NATIVE

    override val adView: View?
        get() {
        // The show event is sent only from STATE_LOADED. If the state machine rejects it, the
        // getter falls through to null without logging, so a caller gets null both before loading
        // finishes and when the transition is refused.
        if (fsm.currentState() == AdState.STATE_LOADED) {
            if (fsm.handleEvent(AdEvent.EVENT_AD_SHOW_CALLED)) {
                // The cast assumes loader was set by onFetchComplete to a NativeAdManager, which
                // is handed the publisher's nativeConfig.
                return (loader as NativeAdManager).getNativeAdView(mPubSettings.nativeConfig)
            }
        }else{
            Logger.log(1, "[Bellalin]", "Ad Load is not complete , please wait until the ad load is successfully loaded")
        }
        return null
    }

    override fun onFetchComplete() {
        // The context is held weakly; if it has already been collected, no manager is created and
        // loader keeps its earlier value.
        val context = mContextRef.get()
        if (context != null) {
            loader = NativeAdManager(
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
        // Request failures go through the base class's load-failure reporting rather than straight
        // to the publisher callbacks.
        super.reportLoadFailure(errorCode)
    }

    override fun onAdLoadSucceeded() {
        // Every event is dropped silently when the BellalinNative behind the weak reference has been
        // collected.
        val nativeCallbacks = mPubListener as BellalinNative.NativeCallbacks
        val ad = nativeCallbacks.nativeRef.get()
        if (ad != null) nativeCallbacks.onAdLoadSucceeded(ad)
    }

    override fun onFetchFailed(requestStatus: BellalinAdRequestStatus) {
        val nativeCallbacks = mPubListener as BellalinNative.NativeCallbacks
        val ad = nativeCallbacks.nativeRef.get()
        if (ad != null) nativeCallbacks.onAdLoadFailed(ad, requestStatus)
    }

    override fun onAdLoadFailed(requestStatus: BellalinAdRequestStatus) {
        val nativeCallbacks = mPubListener as BellalinNative.NativeCallbacks
        val ad = nativeCallbacks.nativeRef.get()
        if (ad != null) nativeCallbacks.onAdLoadFailed(ad, requestStatus)
    }

    // Forwards a click together with its extra data
    override fun onAdClicked(extras: HashMap<String, Any>) {
        val nativeCallbacks = mPubListener as BellalinNative.NativeCallbacks
        val ad = nativeCallbacks.nativeRef.get()
        if (ad != null) nativeCallbacks.onAdClicked(ad, extras)
    }

    // Reports an impression to the publisher's callbacks
    override fun onAdImpression() {
        val nativeCallbacks = mPubListener as BellalinNative.NativeCallbacks
        val ad = nativeCallbacks.nativeRef.get()
        if (ad != null) nativeCallbacks.onAdImpression(ad)
    }

    override fun onAdDisplayed() {
        val nativeCallbacks = mPubListener as BellalinNative.NativeCallbacks
        val ad = nativeCallbacks.nativeRef.get()
        if (ad != null) nativeCallbacks.onAdDisplayed(ad)
    }

    override fun onAdDisplayFailed() {
    }

    override fun onAdDismissed() {
        val nativeCallbacks = mPubListener as BellalinNative.NativeCallbacks
        val ad = nativeCallbacks.nativeRef.get()
        if (ad != null) nativeCallbacks.onAdDismissed(ad)
    }

    // Reports that the user left the application
    override fun onUserLeftApplication() {
        val nativeCallbacks = mPubListener as BellalinNative.NativeCallbacks
        val ad = nativeCallbacks.nativeRef.get()
        if (ad != null) nativeCallbacks.onUserLeftApplication(ad)
    }

    override fun onAdLoadComplete() {
        // Completion goes to the base class's reportLoadSuccess rather than to the publisher
        // listener directly.
        reportLoadSuccess()
    }

    override fun onExpand() {
        // Expansion only drives the state machine; nothing is forwarded to the publisher.
        fsm.handleEvent(AdEvent.EVENT_AD_EXPAND)
    }
}
