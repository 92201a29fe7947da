/*
 * Drives one banner ad. Init reads a refresh interval for the ad unit from the mediation server
 * config. Fetch completion builds a BannerPostBidManager loader, whose BannerViewListener
 * callbacks come back here and are passed to the publisher listener through the weakly held
 * banner. A positive size given to loadAd enables refresh, a coroutine that reloads with
 * EVENT_AD_REFRESH on the main thread after each interval. Lifecycle callbacks for the host
 * activity start refresh on start, stop it on stop and unregister on destroy.
 * showBannerWithAnimation swaps the ready view into the banner with a flip animation.
 */
package ai.bellalin.prime

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinBanner
import ai.bellalin.ads.BellalinBanner.BannerCallbacks
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.core.ActivityLifecycleHelper
import ai.bellalin.core.ConfigType
import ai.bellalin.core.Logger
import ai.bellalin.core.StateMachine

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BannerAdController(var bannerRef: WeakReference<BellalinBanner>): AdManager<BellalinBanner>(), Application.ActivityLifecycleCallbacks, BannerPostBidManager.BannerViewListener {

    /**
     * Null when no refresh loop exists; stopRefresh cancels and clears it, and startRefresh keeps
     * an uncancelled one.
     */
    private var refreshJob: Job? = null
    /**
     * Passed to delay, so it counts milliseconds; 0 disables refresh entirely.
     */
    private var refreshInterval = 0
    /**
     * Set only when loadAd receives a positive width and height and never reset; until then
     * updateRefresh does nothing.
     */
    private var hasValidAdSize = false
    /**
     * Set by onBannerReady and added to the banner by showBannerWithAnimation.
     */
    private var bannerView: View? = null

    enum class AnimationType {
        ANIMATION_OFF,
        ROTATE_HORIZONTAL_AXIS,
        ANIMATION_ALPHA,
        ROTATE_VERTICAL_AXIS
    }

    /**
     * Looks up the entry for the publisher's ad unit; a missing map, entry or refresh value gives
     * 0, meaning no refresh.
     */
    private fun fetchRefreshInterval(): Int {
        val adUnitMap = (PrimeModule.getConfig(ConfigType.MEDIATION_SERVER) as MediationServerConfig).adUnitMap
        return adUnitMap?.get(mPubSettings.adUnit)?.refresh?.toInt() ?: 0
    }

    private fun hasRefreshInterval(): Boolean {
        return refreshInterval != 0
    }


    // Runs the action on the main thread after every interval for as long as refresh is enabled
    private fun scheduleRefresh(interval: Long, action: () -> Unit): Job {
        // The delay runs before the action, so with 30000 the reloads come at 30 s, 60 s and so
        // on; the loop ends only when cancelled or when the interval reads 0.
        return ioScope.launch {
            while (hasRefreshInterval()) {
                delay(interval)
                // Switches to the main thread because the action reloads into the banner view.
                withContext(Dispatchers.Main.immediate) {
                    action.invoke()
                }
            }
        }
    }

    private fun startRefresh() {
        // An uncancelled job means a loop already exists, so repeated starts do not stack a second
        // loop.
        refreshJob?.let {
            if(!it.isCancelled) {
                return
            }
        }

        Logger.log(tag, "Starting refresh with refresh Interval $refreshInterval")
        refreshJob = scheduleRefresh(refreshInterval.toLong()) {
            // If the banner has been collected, this tick does nothing but the loop keeps going;
            // the refresh event moves RENDERED or FAILED to LOADING.
            bannerRef.get()?.let {
                super.load(it.getAdSize(), AdEvent.EVENT_AD_REFRESH)
            }
        }
    }

    override fun init(adUnit: String, context: Context, pubListener: AdEventListener<BellalinBanner>) {
        super.init(adUnit, context, pubListener)
        // Read once per init; a 0 result leaves refresh off for every later load.
        refreshInterval = fetchRefreshInterval()
    }

    override fun onFetchComplete() {
        // If the context has been collected, no new loader is built.
        mContextRef.get()?.let { loader = BannerPostBidManager(it, mMediationServerConfig, this) }
    }

    fun registerLifecycle() {
        mContextRef.get()?.let { ActivityLifecycleHelper.registerCallbacks(it, this) }
    }

    fun unregisterLifecycle() {
        val context = mContextRef.get()
        // Unregistering needs the Activity's application, so a non-Activity context stays
        // registered.
        if (context is Activity) {
            context.application.unregisterActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
        // Lifecycle callbacks arrive for every activity, so each handler acts only for the
        // banner's own context.
        if (mContextRef.get() == activity) {
            updateRefresh()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (mContextRef.get() == activity) {
            unregisterLifecycle()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
        // Stopping the host cancels refresh; onActivityStarted decides again whether to restart
        // it.
        if (mContextRef.get() == activity) {
            stopRefresh()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onBannerReady(view: View) {
        bannerView = view
        reportLoadSuccess()
    }

    /**
     * The listener is cast to BannerCallbacks, whose own weak bannerRef supplies the banner passed
     * back.
     */
    override fun onBannerExpanded(view: View) {
        (mPubListener as BannerCallbacks).bannerRef.get()?.let { (mPubListener as BannerCallbacks).onAdExpanded(it) }
    }

    override fun onBannerCollapsed(view: View) {
        (mPubListener as BannerCallbacks).bannerRef.get()?.let { (mPubListener as BannerCallbacks).onAdCollapsed(it) }
    }

    override fun onAdRequestFailed(errorCode: BellalinAdRequestStatus) {
        super.reportLoadFailure(errorCode)
    }

    override fun onAdClicked(extras: HashMap<String, Any>) {
        (mPubListener as BannerCallbacks).bannerRef.get()?.let { mPubListener.onAdClicked(it, extras) }
    }

    override fun onAdImpression() {
        (mPubListener as BannerCallbacks).bannerRef.get()?.let { mPubListener.onAdImpression(it) }
    }

    override fun onAdDisplayed() {}

    override fun onAdDisplayFailed() {}

    override fun onAdDismissed() {}

    override fun onUserLeftApplication() {
        (mPubListener as BannerCallbacks).bannerRef.get()?.let { mPubListener.onUserLeftApplication(it) }
    }


    override fun getAdType(): AdType {
        return AdType.BANNER
    }

    /**
     * Adds RENDERED to EXPANDED on expand and back on collapse; refresh leaves only RENDERED or
     * FAILED for LOADING, so an expanded banner has no refresh transition here.
     */
    override fun initStateMachine(finiteStateMachine: StateMachine<AdState, AdEvent>) {
        super.initStateMachine(finiteStateMachine)
        finiteStateMachine.addTransition(AdState.STATE_RENDERED, AdEvent.EVENT_AD_EXPAND, AdState.STATE_EXPANDED)
        finiteStateMachine.addTransition(AdState.STATE_EXPANDED, AdEvent.EVENT_AD_COLLAPSE, AdState.STATE_RENDERED)

        finiteStateMachine.addTransition(AdState.STATE_RENDERED, AdEvent.EVENT_AD_REFRESH, AdState.STATE_LOADING)
        finiteStateMachine.addTransition(AdState.STATE_FAILED, AdEvent.EVENT_AD_REFRESH, AdState.STATE_LOADING)
    }

    fun showBannerWithAnimation() {
        val viewGroup = bannerRef.get()
        // Proceeds only when the state machine accepts EVENT_AD_SHOW_CALLED, so a rejected show
        // leaves the current views in place.
        if (viewGroup != null && fsm.handleEvent(AdEvent.EVENT_AD_SHOW_CALLED)) {
            Logger.log(tag, "Clearing all views and adding the new views")
            viewGroup.removeAllViews()
            // A software layer keeps the view off hardware rendering when the publisher disabled
            // it.
            if (mPubSettings.hardwareAccelerationDisabled) {
                bannerView?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            viewGroup.addView(bannerView)
            // Requires mPubSettings.adSize to be set; a null size throws here.
            val size = mPubSettings.adSize!!
            val animation =
                FlipAnimations.createAnimation(AnimationType.ROTATE_VERTICAL_AXIS, size.width.toFloat(), size.height.toFloat())
            if (animation != null) {
                viewGroup.startAnimation(animation)
            }
        }
    }

    fun updateRefresh() {
        // Before a valid size arrives, neither starting nor stopping happens.
        if (!hasValidAdSize) return
        if (hasRefreshInterval()) {
            startRefresh()
        } else {
            stopRefresh()
        }
    }

    fun stopRefresh() {
        // Clearing the reference after cancelling lets the next startRefresh create a fresh loop.
        refreshJob?.let {
            if(!it.isCancelled) {
                Logger.log(tag, "Cancelling refresh")
                it.cancel()
                refreshJob = null
            }
        }
    }

    override fun destroy() {
        super.destroy()
        // Refresh is stopped after the base teardown so no loop outlives the controller.
        stopRefresh()
    }

    override fun onFetchFailed(requestStatus: BellalinAdRequestStatus) {
        bannerRef.get()?.let { mPubListener.onAdLoadFailed(it, requestStatus) }
    }

    override fun onAdLoadSucceeded() {
        bannerRef.get()?.let { mPubListener.onAdLoadSucceeded(it) }
    }

    override fun onAdLoadFailed(requestStatus: BellalinAdRequestStatus) {
        bannerRef.get()?.let { mPubListener.onAdLoadFailed(it, requestStatus) }
    }

    override suspend fun loadAd(adSize: AdSize?) {
        // For example, 320x50 passes and loads; a null size or 0x50 reports InvalidAdSize without
        // any server request.
        if (null != adSize && adSize.width > 0 && adSize.height > 0) {
            hasValidAdSize = true
            // Starts or stops refresh as the load begins, so a load still running when the host
            // activity stops does not start it again.
            updateRefresh()
            super.loadAd(adSize)
        } else {
            Logger.log(tag, "Banner ad size is not passed, not making server request to fetch the response")
            handleFetchFailure(BellalinAdRequestStatus.InvalidAdSize)
        }
    }


    companion object {
        private val tag = BannerAdController::class.java.simpleName
    }
}
