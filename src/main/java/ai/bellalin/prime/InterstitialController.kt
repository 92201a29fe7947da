/*
 * Runs one interstitial or rewarded ad on top of AdManager. When the fetch completes,
 * onFetchComplete builds the loader: a RewardedManager or an InterstitialAdManager, chosen by
 * isRewardedVideo. That loader reports back through the callbacks here. Load results go to the
 * base class through reportLoadSuccess and reportLoadFailure. Display, click, impression, reward
 * and dismiss events go to the publisher's InterstitialCallbacks, but only while its weak
 * interstitial reference still resolves. show() is meant to follow a load; it feeds
 * EVENT_AD_SHOW_CALLED to the state machine and starts a SHOW timeout that onAdDisplayed or
 * onShowFailed stops.
 */
package ai.bellalin.prime

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinInterstitial
import ai.bellalin.core.AdSizeProvider
import ai.bellalin.core.Logger
import ai.bellalin.core.StateMachine

import android.util.Log

class InterstitialController : AdManager<BellalinInterstitial>(), InterstitialAdManager.InterstitialManagerCallbacks, RewardedManager.RewardedListener {

    companion object{
        private val logTag = InterstitialController::class.java.simpleName
    }

    override suspend fun loadAd(adSize: AdSize?) {
        // The adSize argument is ignored; every load uses the size of the screen.
        super.loadAd(AdSizeProvider.getScreenSize())
    }

    override fun initStateMachine(finiteStateMachine: StateMachine<AdState, AdEvent>) {
        super.initStateMachine(finiteStateMachine)
        //Dismissing the ad takes us back to the created state
        finiteStateMachine.addTransition(
            AdState.STATE_RENDERED, AdEvent.EVENT_AD_DISMISS,
            AdState.STATE_CREATED
        )
    }

    /**
     * Returns false when no loader has been built yet, such as before onFetchComplete has run.
     */
    fun isReady(): Boolean {
        return loader?.isReady() ?: false
    }

    /**
     * Only logs and never blocks the show; whether the show goes ahead rests on the result of
     * fsm.handleEvent in show().
     */
    private fun validateShowEvent(event: AdEvent) {
        if(fsm.currentState() != AdState.STATE_LOADED){
            Logger.log(1, "[Bellalin]", "load() must be called and given the onAdLoadSucceeded callback before trying to show the ad")
        }else if(event == AdEvent.EVENT_AD_SHOW_CALLED){
            Logger.log(1, "[Bellalin]", "Ad Show has been called. Please wait for the ad lifecycle to complete.")
        }
    }

    fun show() {
        Log.d(logTag, "Show called")
        val event = AdEvent.EVENT_AD_SHOW_CALLED
        validateShowEvent(event)
        if (fsm.handleEvent(event)) {
            // If onAdDisplayed or onShowFailed does not stop the SHOW timer within showTimeOut,
            // the timeout reports InternalError through onShowFailed. The !! throws if the client
            // config has no interstitial section.
            timeoutManager.start(
                AdFlowStage.SHOW, mMediationClientConfig.interstitial!!.showTimeOut) {
                onShowFailed(BellalinAdRequestStatus.InternalError)
            }
            // The loader cast must match isRewardedVideo, which holds as long as onFetchComplete
            // built the loader with the same check.
            if (isRewardedVideo) (loader as RewardedManager).showRewardedAd()
            else (loader as InterstitialAdManager).showAd()
        }
    }

    private fun onShowFailed(errorCode: BellalinAdRequestStatus) {
        Log.d(logTag, "Ad Failed to show $errorCode")
        timeoutManager.stop(AdFlowStage.SHOW)
        // The ad that failed to show is released, as after a dismiss.
        loader?.releaseAd()
        onAdDisplayFailed()
    }

    override fun onFetchFailed(requestStatus: BellalinAdRequestStatus) {
        // The cast throws ClassCastException if the publisher listener is not
        // InterstitialCallbacks, and every callback below makes the same cast. Once the
        // interstitial has been garbage collected, the event is dropped.
        val callbacks = mPubListener as BellalinInterstitial.InterstitialCallbacks
        callbacks.interstitialRef.get()?.let { interstitial ->
            callbacks.onAdLoadFailed(interstitial, requestStatus)
        }
    }

    override fun onFetchComplete() {
        // If the context has been collected, no loader is built and loader keeps its previous
        // value.
        mContextRef.get()?.let {context ->
            loader = if (isRewardedVideo) {
                RewardedManager(context, mMediationServerConfig, this)
            } else {
                InterstitialAdManager(context, mMediationServerConfig, this)
            }
        }
    }

    /**
     * Rewarded and plain loaders report success through the same base-class path.
     */
    override fun onRewardedLoaded() {
        super.reportLoadSuccess()
    }

    override fun onInterstitialLoaded() {
        super.reportLoadSuccess()
    }

    override fun onAdRequestFailed(errorCode: BellalinAdRequestStatus) {
        super.reportLoadFailure(errorCode)
    }

    override fun onRewardEarned(rewards: Map<Any, Any>?) {
        val callbacks = mPubListener as BellalinInterstitial.InterstitialCallbacks
        callbacks.interstitialRef.get()?.let { interstitial ->
            callbacks.onRewardsUnlocked(interstitial, rewards)
        }
    }

    override fun onAdDisplayFailed() {
        // Sends the same event as onAdDismissed, so a failure while rendered returns the state
        // machine to STATE_CREATED; the Boolean result of handleEvent is ignored.
        fsm.handleEvent(AdEvent.EVENT_AD_DISMISS)
        val callbacks = mPubListener as BellalinInterstitial.InterstitialCallbacks
        callbacks.interstitialRef.get()?.let { interstitial ->
            callbacks.onAdDisplayFailed(interstitial)
        }
    }

    override fun getAdType() : AdType{
        return AdType.INTERSTITIAL
    }
    override fun onAdLoadFailed(requestStatus: BellalinAdRequestStatus) {
        val callbacks = mPubListener as BellalinInterstitial.InterstitialCallbacks
        callbacks.interstitialRef.get()?.let { interstitial ->
            callbacks.onAdLoadFailed(interstitial, requestStatus)
        }
    }

    override fun onAdLoadSucceeded() {
        val callbacks = mPubListener as BellalinInterstitial.InterstitialCallbacks
        callbacks.interstitialRef.get()?.let { interstitial ->
            callbacks.onAdLoadSucceeded(interstitial)
        }
    }

    override fun onAdImpression() {
        val callbacks = mPubListener as BellalinInterstitial.InterstitialCallbacks
        callbacks.interstitialRef.get()?.let { interstitial ->
            callbacks.onAdImpression(interstitial)
        }
    }

    override fun onAdDisplayed() {
        // Stops the timer started in show(), so its InternalError is not reported once the ad is
        // on screen.
        timeoutManager.stop(AdFlowStage.SHOW)
        val callbacks = mPubListener as BellalinInterstitial.InterstitialCallbacks
        callbacks.interstitialRef.get()?.let { interstitial ->
            callbacks.onAdDisplayed(interstitial)
        }
    }

    override fun onAdClicked(extras: HashMap<String, Any>) {
        val callbacks = mPubListener as BellalinInterstitial.InterstitialCallbacks
        callbacks.interstitialRef.get()?.let { interstitial ->
            callbacks.onAdClicked(interstitial, extras)
        }
    }

    override fun onUserLeftApplication() {
        val callbacks = mPubListener as BellalinInterstitial.InterstitialCallbacks
        callbacks.interstitialRef.get()?.let { interstitial ->
            callbacks.onUserLeftApplication(interstitial)
        }
    }

    override fun onAdDismissed() {
        // The state moves before the publisher hears of the dismiss, so by the time onAdDismissed
        // runs, a STATE_RENDERED ad is already back in STATE_CREATED.
        fsm.handleEvent(AdEvent.EVENT_AD_DISMISS)
        val callbacks = mPubListener as BellalinInterstitial.InterstitialCallbacks
        callbacks.interstitialRef.get()?.let { interstitial ->
            callbacks.onAdDismissed(interstitial)
        }
        // Runs after the publisher's onAdDismissed callback, so the ad is released only once the
        // publisher has heard of the dismiss.
        loader?.releaseAd()
    }
}
