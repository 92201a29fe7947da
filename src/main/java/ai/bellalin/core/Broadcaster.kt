package ai.bellalin.core

import android.content.Intent

/**
 * Sends the SDK's broadcasts through the application context; none is sent before initialization
 * has given one.
 */
object Broadcaster {

    /**
     * An enum's toString is its name, which is the action that receivers filter on.
     */
    enum class Action { ADAPTER_LOAD }

    enum class Event { AUCTION_COMPLETE, SHARED, NOT_SHARED, LOAD_SUCCESS, LOAD_FAILURE, LOAD_TIMEOUT }

    fun send(intent: Intent) {
        // Without a context the broadcast is dropped, not queued.
        val context = SdkEnvironment.context
        if (context == null) {
            Logger.log(TAG, "No context to send ${intent.action} through")
            return
        }
        context.sendBroadcast(intent)
    }

    private val TAG = Broadcaster::class.java.simpleName
}
