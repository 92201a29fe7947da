/*
 * Base class for ad-format managers that fetches one ad per load through a state machine. `init`
 * stores the publisher settings, listener and the two mediation configs, so it must run before
 * `load`, which reads those `lateinit` fields. `load` sets up the fetch timeout and starts
 * `loadAd` on the IO scope. A valid response with ads is handed to `loader` on the main thread.
 * Every failure goes through `handleFetchFailure`, which stops the timer and calls `onFetchFailed`
 * only when the state machine accepts `EVENT_LOAD_FAILED`. Subclasses supply the ad type and the
 * fetch and load callbacks.
 */
package ai.bellalin.prime

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.AdFetchException
import ai.bellalin.core.ConfigType
import ai.bellalin.core.ResponseHandler
import ai.bellalin.core.JsonUtils
import ai.bellalin.core.Logger
import ai.bellalin.core.StateMachine

import android.content.Context
import android.os.SystemClock

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * `T` is only passed through to the publisher's `AdEventListener`.
 */
abstract class AdManager <T> {

    // Holds the load start time, then the elapsed fetch time once the fetch ends
    private var loadStartTime: Long = 0
    private var noAdFillEventUrl: String? = null

    /**
     * Fetch work runs on this scope and listener callbacks on `mainScope`. Each scope has its own
     * `Job`, so `destroy` can cancel both.
     */
    val ioScope = CoroutineScope(Dispatchers.IO + Job())
    val mainScope = CoroutineScope(Dispatchers.Main.immediate + Job())
    private var loadJob: Job? = null

    var isRewardedVideo = false
    var timeoutManager = TimeoutManager()
    open lateinit var mPubSettings: PubSettings
    open lateinit var mContextRef: WeakReference<Context>
    open lateinit var mPubListener: AdEventListener<T>
    lateinit var mMediationClientConfig: MediationClientConfig
    lateinit var mMediationServerConfig: MediationServerConfig

    /**
     * When this is null, a successful fetch still moves the state to `STATE_AVAILABLE`, but no
     * load flow starts.
     */
    var loader: BaseAdManager? = null
    /**
     * `initStateMachine` is open and runs inside this initializer during base construction, so an
     * override runs before the subclass's own fields are initialized.
     */
    val fsm = StateMachine.create<AdState, AdEvent>(AdState.STATE_CREATED).also { initStateMachine(it) }

    companion object {

        private val TAG = AdManager::class.java.simpleName
    }

    /**
     * Defines the normal path `CREATED` → `LOADING` → `AVAILABLE` → `LOADED` → `RENDERED`, with
     * failure possible from `LOADING` or `AVAILABLE`. `EVENT_LOAD_CALLED` leaves `STATE_CREATED`
     * only, and no transition leaves `STATE_FAILED` or `STATE_RENDERED` here.
     */
    open fun initStateMachine(finiteStateMachine: StateMachine<AdState, AdEvent>) {
        finiteStateMachine.addTransition(AdState.STATE_CREATED, AdEvent.EVENT_LOAD_CALLED, AdState.STATE_LOADING)
        finiteStateMachine.addTransition(AdState.STATE_LOADING, AdEvent.EVENT_AD_AVAILABLE,
            AdState.STATE_AVAILABLE)
        finiteStateMachine.addTransition(AdState.STATE_LOADING, AdEvent.EVENT_LOAD_FAILED, AdState.STATE_FAILED)
        finiteStateMachine.addTransition(AdState.STATE_AVAILABLE, AdEvent.EVENT_LOAD_FAILED,
            AdState.STATE_FAILED)
        finiteStateMachine.addTransition(AdState.STATE_AVAILABLE, AdEvent.EVENT_LOAD_SUCCESS,
            AdState.STATE_LOADED)
        finiteStateMachine.addTransition(AdState.STATE_LOADED, AdEvent.EVENT_AD_SHOW_CALLED,
            AdState.STATE_RENDERED)
    }

    /**
     * The context is held weakly, so `buildAdRequest` may pass a null context to `fetchBidTokens`
     * once it has been collected.
     */
    open fun init(adUnit: String, context: Context, pubListener: AdEventListener<T>) {
        mPubSettings = PubSettings(adUnit)
        this.mContextRef = WeakReference(context)
        this.mPubListener = pubListener

        this.mMediationClientConfig = PrimeModule.getConfig(ConfigType.MEDIATION_CLIENT) as MediationClientConfig
        this.mMediationServerConfig = PrimeModule.getConfig(ConfigType.MEDIATION_SERVER) as MediationServerConfig
    }

    /**
     * Only logs and then returns in every case. Whether the load is actually rejected is decided
     * by `fsm.handleEvent` in `load`.
     */
    private fun checkLoadState(adEvent: AdEvent) {
        if (fsm.currentState() == AdState.STATE_RENDERED && adEvent == AdEvent.EVENT_LOAD_CALLED) {
            Logger.log(1, "[Bellalin]", "An ad is currently being viewed by the user Please wait for the user to close the ad before requesting for another ad.")
            return
        } else if (fsm.currentState() == AdState.STATE_LOADING && adEvent == AdEvent.EVENT_LOAD_CALLED) {
            Logger.log(1, "[Bellalin]", "An ad load is currently in progress Please wait for the request to complete.")
            return
        }
    }

    open fun load(adSize: AdSize? = null, adEvent: AdEvent = AdEvent.EVENT_LOAD_CALLED) {

        mPubSettings.adSize = adSize
        loadStartTime = SystemClock.elapsedRealtime()
        checkLoadState(adEvent)

        if (fsm.handleEvent(adEvent)) {
            // The timer is armed for an accepted load only, so a rejected one leaves the running
            // load's timer alone. Every failure and success path stops it through SERVER_REQUEST.
            // fetchTimeout is in seconds: a value of 5 gives 5000 ms.
            timeoutManager.start(
                AdFlowStage.SERVER_REQUEST,
                delayInMillis = mMediationClientConfig.fetchTimeout * 1000L,
            ) {

                handleFetchFailure(BellalinAdRequestStatus.FetchTimeout)
            }
            loadJob = ioScope.launch {
                loadAd(adSize = adSize)
            }
        } else {
            // A rejected load reports `InternalError` straight to `onFetchFailed` without any
            // state transition or timer.
            mainScope.launch {
                onFetchFailed(BellalinAdRequestStatus.InternalError)
            }
        }
    }

    open suspend fun loadAd(adSize: AdSize?) {
        // This requires a size. load() with the default null size fails with InvalidAdSize and
        // sends no server request.
        val adRequest = buildAdRequest(adSize ?: return handleFetchFailure(BellalinAdRequestStatus.InvalidAdSize))
        executeFetch(adRequest)
    }

    /**
     * `sessionId` is the last update time of the mediation server config, or null when
     * `sharedPrefs` is null.
     */
    suspend fun buildAdRequest(adSize: AdSize): AdRequest {

        return AdRequest(
            adUnit = mPubSettings.adUnit,
            adSize = adSize,
            externalExtras = JsonUtils.toJson(mPubSettings.extras),
            sdkMetadata = SdkInfo.sdkMetadata(),
            signalsConfig = PrimeModule.getConfig(ConfigType.SIGNALS) as SignalsConfig,
            rootConfig = PrimeModule.getConfig(ConfigType.ROOT) as RootConfig,
            sessionId = PrimeModule.sharedPrefs?.lastUpdatedAt(ConfigType.MEDIATION_SERVER),
            bidTokens = AdapterInitManager.fetchBidTokens(mContextRef.get(), bidderInfo = getBidAdapters())
        )
    }

    /**
     * Example: if the ad unit lists `hbNetworks` [a, b] and the adapters have network ids a and c,
     * only adapter a is returned. An unknown ad unit, a missing map or an empty match gives null.
     */
    private fun getBidAdapters(): List<MediationServerConfig.Adapters>? {
        val mediationNetworks =
            mMediationServerConfig.adUnitMap?.get(mPubSettings.adUnit)?.hbNetworks ?: return null
        return mMediationServerConfig.hbAdapterMap?.values?.filter {
            mediationNetworks.contains(it.networkId)
        }?.takeIf { it.isNotEmpty() }
    }

    private suspend fun startLoadFlow(adRequest: AdRequest, adResponse: BellalinAdResponse) {

        Logger.log(TAG, "Starting load flow")
        loader?.handleAdResponse(adRequest, adResponse, loadStartTime)

    }

    /**
     * `fetchTimeout` is in seconds, so the handler gets milliseconds, the same budget as the timer
     * set in `load`.
     */
    suspend fun executeFetch(adRequest: AdRequest) {
        val responseHandler: ResponseHandler = AdResponseHandler()
        try {
            // When monetization is disabled, the failure is reported and no fetch is made.
            if (SdkInitializer.isDisabled) {
                handleFetchFailure(BellalinAdRequestStatus.MonetizationDisabled)
                return
            }
            val response = responseHandler.fetch(
                adRequest,
                mMediationClientConfig.fetchTimeout * 1000
            )
            if (response is BellalinAdResponse && response.isValid()) {

                // A valid response with an empty ads list is reported as `NoFill`.
                if (response.ads.isNotEmpty())
                {
                    // A null `refreshConfig` throws here, and the generic catch below turns that
                    // into `InternalError`.
                    if (response.refreshConfig!!)
                    {
                        // Refreshes the mediation server config before the fetched ad is
                        // processed.
                        PrimeModule.refreshConfigs(arrayOf(ConfigType.MEDIATION_SERVER), true)
                    }

                    processFetchedAd(
                        adRequest = adRequest,
                        response = response
                    )
                }
                else
                {
                    handleFetchFailure(BellalinAdRequestStatus.NoFill)
                }
            } else {
                Logger.log(TAG, "Parsing error or Response is invalid")
                handleFetchFailure(BellalinAdRequestStatus.InternalError)
            }
        } catch (e: AdFetchException) {
            Logger.log(TAG, "Failed to fetch an ad", e)
            // The exception carries its own request status, which is passed on unchanged.
            handleFetchFailure(e.requestStatus())
        } catch (e: Exception) {
            Logger.log(TAG, "Exception has occurred while fetching an ad", e)
            handleFetchFailure(reason = BellalinAdRequestStatus.InternalError)
        }
    }

    open suspend fun processFetchedAd(
        adRequest: AdRequest,
        response: BellalinAdResponse,
    ) {

        noAdFillEventUrl = response.noAdFillEventUrl
        // Only an explicit `true` marks the ad as rewarded video; null counts as false.
        isRewardedVideo = response.rewardedVideo == true
        // Runs on the fetch coroutine's IO context, before the switch to the main thread below.
        onFetchComplete()
        Logger.log(TAG, "Ad fetch successful")
        // Turns the start time into elapsed time: a start at 10000 ms and success at 10450 ms give
        // 450, which `startLoadFlow` passes to the loader.
        loadStartTime = SystemClock.elapsedRealtime() - loadStartTime
        withContext(Dispatchers.Main.immediate) {
            timeoutManager.stop(AdFlowStage.SERVER_REQUEST)
            // If the timeout already moved the state to `STATE_FAILED`, this event is rejected and
            // the ad is not loaded.
            if (fsm.handleEvent(AdEvent.EVENT_AD_AVAILABLE)) {
                startLoadFlow(adRequest, response)
            }
        }
    }


    /**
     * Gating on the state machine means `onAdLoadFailed` fires only while the state is `LOADING`
     * or `AVAILABLE`.
     */
    open fun reportLoadFailure(errorCode: BellalinAdRequestStatus) {
        if (fsm.handleEvent(AdEvent.EVENT_LOAD_FAILED)) {
            onAdLoadFailed(errorCode)
        }
    }

    /**
     * Succeeds only from `STATE_AVAILABLE`, so `onAdLoadSucceeded` cannot fire before a fetch has
     * produced an ad.
     */
    open fun reportLoadSuccess() {
        if (fsm.handleEvent(AdEvent.EVENT_LOAD_SUCCESS)) {
            onAdLoadSucceeded()
        }
    }

    /**
     * Both scopes are cancelled, so work already launched on them reaches no listener.
     */
    open fun destroy() {
        timeoutManager.destroy()
        ioScope.cancel()
        mainScope.cancel()
        loader?.releaseAd()
    }

    abstract fun getAdType(): AdType

    /**
     * Called on the IO context after a fetch with ads, before the state check, so it runs even if
     * the state machine later rejects `EVENT_AD_AVAILABLE`.
     */
    abstract fun onFetchComplete()

    abstract fun onFetchFailed(requestStatus: BellalinAdRequestStatus)

    abstract fun onAdLoadFailed(requestStatus: BellalinAdRequestStatus)

    abstract fun onAdLoadSucceeded()

    /**
     * Shared by the timeout, the missing-size, disabled, no-fill and error paths. When the timeout
     * has already failed the load, a late fetch result reaches this again, but the state machine
     * rejects the second `EVENT_LOAD_FAILED`, so `onFetchFailed` is called once.
     */
    suspend fun handleFetchFailure(reason: BellalinAdRequestStatus) {
        Logger.log(TAG, "Ad fetch failed due to ${reason.message}")
        this.loadStartTime = SystemClock.elapsedRealtime() - this.loadStartTime
        withContext(
            Dispatchers.Main.immediate
        ) {
            // Stops the timer before the state check, so a timer that has not yet fired stays
            // quiet after a failure.
            timeoutManager.stop(AdFlowStage.SERVER_REQUEST)
            if (fsm.handleEvent(AdEvent.EVENT_LOAD_FAILED)) {
                onFetchFailed(reason)
            }
        }
    }

}
