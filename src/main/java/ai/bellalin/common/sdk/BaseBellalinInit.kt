package ai.bellalin.common.sdk

import ai.bellalin.core.Logger
import ai.bellalin.prime.SdkInitializer
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import android.content.Context
import android.content.pm.PackageManager

/**
 * Entry point shape of the SDK: one initialization per process, then the version.
 */
abstract class BaseBellalinInit {

    abstract fun initialize(configuration: BellalinSdkConfiguration, listener: BellalinSdkInitializationListener?)

    abstract fun getSDKVersion(): String

    /**
     * Lets an initialization through unless one runs, which refuses it and tells its listener why,
     * or one succeeded, which starts nothing and tells its listener the SDK is ready.
     */
    protected fun processInit(configuration: BellalinSdkConfiguration, listener: BellalinSdkInitializationListener?): Boolean {
        // Read once, so the logged reason and the error given to the listener always agree.
        val running = SdkInitializer.isInitializing
        val reason = when {
            running -> "The SDK is being initialized"
            SdkInitializer.isInitialized -> "The SDK is already initialized"
            else -> return true
        }
        Logger.log(1, TAG, "$reason; initialize() with ${configuration.context.packageName} is ignored")
        // Only a call refused during a running initialization gets an error. After success the
        // listener gets null, just as a fresh successful initialization does.
        listener?.onComplete(if (running) Error(reason) else null)
        return false
    }

    protected fun printGrantedPermissions(context: Context, permissions: Array<String>) {
        permissions.forEach {
            // The result is only logged and changes nothing.
            val granted = context.checkCallingOrSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            Logger.log(TAG, "Permission $it granted: $granted")
        }
    }

    enum class BellalinBuildType {
        CN, ROW
    }

    companion object {
        private val TAG = BaseBellalinInit::class.java.simpleName
    }
}
