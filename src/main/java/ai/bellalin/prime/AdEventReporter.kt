/*
 * Fires ad tracker events as GET requests and retries the ones that fail. sendTracker picks the
 * tracker URLs from the adapter info and fills their macros through fillMacros and replaceMacro.
 * enqueueEventUrl wraps each URL in an AdRetryState that carries the configured attempt count and
 * interval. sendEvent makes the first attempt off the main thread and, on failure, starts a retry
 * loop that drains the shared eventQueue, resending each event until it succeeds or runs out of
 * attempts. start and stop use the started flag to gate the loop, and stop cancels running report
 * and retry work.
 */
package ai.bellalin.prime

import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.core.ConfigType
import ai.bellalin.core.HttpRequest
import ai.bellalin.core.Logger
import ai.bellalin.core.NetworkCall
import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import java.net.URLEncoder
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AdEventReporter {
    private val TAG = AdEventReporter::class.java.simpleName


    /**
     * Read once when the object is first touched; the cast and the later !! make that
     * initialization throw if the config is not a MediationClientConfig or has no eventReporting.
     */
    private val eventReporting =
        (PrimeModule.getConfig(ConfigType.MEDIATION_CLIENT) as MediationClientConfig).eventReporting

    /**
     * Shared by every retry loop, and several loops can poll and add at once, so it must stay a
     * concurrent queue.
     */
    internal var eventQueue: Queue<AdRetryState> = ConcurrentLinkedQueue()
    internal var started = AtomicBoolean(false)

    private val reportScope = CoroutineScope(Dispatchers.IO + Job())
    private val retryScope = CoroutineScope(Dispatchers.IO + Job())
    private val mainScope = CoroutineScope(Dispatchers.Main + Job())

    private val maxRetries = eventReporting!!.maxRetries

    /**
     * Copied into each AdRetryState when it is created, so changing it affects only events
     * enqueued afterwards.
     */
    internal var retryInterval = eventReporting!!.retryInterval

    private val retryTimeout = eventReporting!!.retryTimeOut


    private const val EVENTS_PATH = "events"

    private fun startRetryLoop(event: AdRetryState?) {
        retryScope.launch {
            event?.let {
                eventQueue.add(it)
            }

            // The loop ends as soon as the queue is momentarily empty, and a later failure in
            // sendEvent launches a new loop.
            while (eventQueue.isNotEmpty()) {

                val event = eventQueue.poll()
                // An event polled with no attempts left is simply dropped.
                if (event != null && event.pendingAttempts > 0) {

                    // Wait until the retry interval since the last attempt has passed
                    val remainingDelay = event.lastAttemptedTime + event.retryInterval - SystemClock.elapsedRealtime()
                    // Example: with an interval of 5000, a last attempt at 10000 and now 12000,
                    // the remainder is 3000, so it waits 3000 ms; at 16000 the remainder is -1000
                    // and delay returns at once.
                    if (remainingDelay < event.retryInterval) {
                        delay(remainingDelay)
                    }

                    Logger.log(TAG, "Retry Attempt Remaining - ${event.pendingAttempts}")
                    // Stamped before the request so the next wait is measured from the start of
                    // this attempt.
                    event.lastAttemptedTime = SystemClock.elapsedRealtime()
                    val httpRequest = HttpRequest(
                        HttpRequest.HttpMethod.GET,
                        event.url,
                        contentType = "application/x-www-form-urlencoded",
                        timeout = retryTimeout
                    )
                    val response = NetworkCall(httpRequest).execute()
                    // A success drops the event. With maxRetries 3, the first failure in sendEvent
                    // leaves 2, the loop fails twice more down to 0, and the event is then
                    // discarded, for 3 attempts in all.
                    if (response.isFailed()) {
                        event.pendingAttempts -= 1
                        eventQueue.add(event)
                    }
                }
            }
        }
    }

    @VisibleForTesting
    @JvmStatic
    fun resetForTesting() {

    }

    /**
     * Only launches the request and returns, so callers never wait on the network.
     */
    private suspend fun sendEvent(event: AdRetryState) {
        reportScope.launch {
            event.lastAttemptedTime = SystemClock.elapsedRealtime()
            Logger.log(TAG, "Event Being Reported - ${event.url}")
            val httpRequest = HttpRequest(
                HttpRequest.HttpMethod.GET,
                event.url,
                contentType = "application/x-www-form-urlencoded",
                timeout = retryTimeout
            )
            val response = NetworkCall(httpRequest).execute()
            if (response.isFailed()) {
                Logger.log(TAG, "Event Reporting failed. Retry will be attempted")
                event.pendingAttempts -= 1
                startRetryLoop(event)
            }
        }

    }
    /**
     * The crid is a fresh random UUID, and lastAttemptedTime starts at 0 until sendEvent stamps
     * it.
     */
    private suspend fun enqueueEventUrl(url: String) {
        val event = AdRetryState(
            crid = UUID.randomUUID().toString(),
            url = url,
            lastAttemptedTime = 0,
            pendingAttempts = maxRetries,
            retryInterval = retryInterval
        )
        sendEvent(event)
    }

    /**
     * Visits every MacroType so each placeholder is replaced; a missing adapter value becomes an
     * empty string, which removes the macro from the URL.
     */
    private fun fillMacros(adapterInfo: InternalAdapterInfo?, url: String): String {
        var alteredUrl = url
        BellalinAdResponse.MacroType.values().forEach {
            alteredUrl = when (it) {
                BellalinAdResponse.MacroType.NETWORK_LATENCY -> {
                    replaceMacro(
                        alteredUrl,
                        it.getMacroName(),
                        adapterInfo?.networkLatency?.toString() ?: ""
                    )
                }
                BellalinAdResponse.MacroType.AUCTION_LATENCY -> {
                    replaceMacro(
                        alteredUrl,
                        it.getMacroName(),
                        adapterInfo?.auctionLatency?.toString() ?: ""
                    )
                }
                BellalinAdResponse.MacroType.LOAD_LATENCY -> {
                    // The load latency reported is load plus auction latency, for example 120 + 30
                    // gives "150"; if either one is null, the result is empty.
                    val latency: String =
                        if (adapterInfo?.loadLatency != null && adapterInfo?.auctionLatency != null) {
                            (adapterInfo.loadLatency!! + adapterInfo.auctionLatency!!)
                                .toString()
                        } else ""
                    replaceMacro(alteredUrl, it.getMacroName(), latency)
                }
                BellalinAdResponse.MacroType.RENDER_LATENCY -> {
                    replaceMacro(
                        alteredUrl,
                        it.getMacroName(),
                        adapterInfo?.renderLatency?.toString() ?: ""
                    )
                }
                BellalinAdResponse.MacroType.DROP_REASON -> {
                    replaceMacro(
                        alteredUrl,
                        it.getMacroName(),
                        adapterInfo?.dropReason ?: ""
                    )
                }
                BellalinAdResponse.MacroType.DROP_DESCRIPTOR -> {
                    replaceMacro(
                        alteredUrl,
                        it.getMacroName(),
                        adapterInfo?.dropDescriptor ?: ""
                    )
                }
                BellalinAdResponse.MacroType.CREATIVE_ID -> {
                    replaceMacro(
                        alteredUrl,
                        it.getMacroName(),
                        adapterInfo?.creativeId ?: ""
                    )
                }
                BellalinAdResponse.MacroType.IMPRESSION -> {
                    replaceMacro(
                        alteredUrl,
                        it.getMacroName(),
                        adapterInfo?.impressionId ?: ""
                    )
                }
            }
        }
        return alteredUrl
    }

    /**
     * Launches a loop with no new event, which only drains events already queued, for example
     * those left after stop.
     */
    fun start() {
        if (!started.getAndSet(true)) {
            startRetryLoop(null)
        }

    }
    /**
     * Every occurrence is replaced with the UTF-8 URL-encoded value, so "a b" becomes "a+b"; if
     * encoding throws, the macro is removed instead.
     */
    fun replaceMacro(url: String, macroName: String, replaceWith: String): String {
        var alteredUrl = url
        try {
            val replace = URLEncoder.encode(replaceWith, Charsets.UTF_8.displayName())
            alteredUrl = url.replace(macroName, replace)
        } catch (e: Exception) {
            Logger.log(TAG, "Exception in replacing the macros", e)
            alteredUrl = url.replace(macroName, "")
        }
        return alteredUrl
    }

    fun sendTracker(
        adapterInfo: InternalAdapterInfo?,
        trackerType: BellalinAdResponse.AdTrackerType
    ) {
        // Runs on the main dispatcher, but enqueueEventUrl only launches IO work, so this
        // coroutine does no network calls itself.
        mainScope.launch {
            // Header-bidding and S2S adapters skip the network load, fill and no-fill trackers,
            // and nothing is sent for them.
            if (adapterInfo?.isHbAdapter == true || adapterInfo?.isS2SAd == true) {
                if (trackerType == BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_LOAD ||
                    trackerType == BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_FILL ||
                    trackerType == BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_NO_FILL
                ) {
                    return@launch
                }
            }

            adapterInfo?.adTrackers?.get(trackerType)?.forEach {
                enqueueEventUrl(fillMacros(adapterInfo, it))
            }

            // For ad no-fill, the adapter's noAdFillEventUrl is sent as well, after its regular
            // tracker URLs.
            if (trackerType == BellalinAdResponse.AdTrackerType.TRACKER_AD_NO_FILL) {
                adapterInfo?.noAdFillEventUrl?.let {
                    enqueueEventUrl(fillMacros(adapterInfo, it))
                }
            }

        }
    }

    /**
     * cancelChildren leaves the scopes' Jobs active, so later sendTracker calls still report; the
     * queue is not cleared, and start can drain it again.
     */
    fun stop() {
        if (started.getAndSet(false)) {
            reportScope.coroutineContext.cancelChildren()
            retryScope.coroutineContext.cancelChildren()
        }
    }



}
