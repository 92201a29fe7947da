package ai.bellalin.core

import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Initializes an SDK product off the main thread: [initialize] with the context, then
 * [awaitReady]; the listener hears the outcome on the main thread.
 */
abstract class SdkInitializer {

    abstract val version: String

    abstract val dependencies: Array<ConfigType>

    /**
     * With a SupervisorJob, one failed launch does not cancel the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var isInitialized = false
        private set

    @Volatile
    var isInitializing = false
        private set

    abstract suspend fun initialize(context: Context?): Boolean

    abstract suspend fun awaitReady(): Boolean

    /**
     * Work for after initialization; nothing calls it here.
     */
    open suspend fun postInitialize() {}

    fun initialize(configuration: BellalinSdkConfiguration, listener: BellalinSdkInitializationListener?) {
        isInitializing = true
        scope.launch {
            val ready = try {
                // awaitReady runs only when initialize returned true.
                initialize(configuration.context) && awaitReady()
            } catch (e: Exception) {
                Logger.error(TAG, "Initialization failed", e)
                false
            }
            // isInitialized is set before isInitializing clears, so a poller never sees both false
            // after a success.
            markReady(ready)
            isInitializing = false
            Logger.log(2, TAG, "$version initialized: $ready")
            withContext(Dispatchers.Main) {
                listener?.onComplete(if (ready) null else Error("The SDK could not be initialized: its configs are missing or invalid"))
            }
        }
    }

    /**
     * What every product needs first: the application context, kept for the modules.
     */
    fun initializeCore(context: Context?): Boolean {
        // Without a context nothing is stored and initialization reports failure.
        context ?: return false
        SdkEnvironment.init(context)
        return true
    }

    fun markReady(ready: Boolean) {
        isInitialized = ready
    }

    companion object {
        private val TAG = SdkInitializer::class.java.simpleName
    }
}
