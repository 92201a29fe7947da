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
     * Lets the first initialization through; another one, while it runs or after it succeeded, is
     * refused and its listener is told why.
     */
    protected fun processInit(configuration: BellalinSdkConfiguration, listener: BellalinSdkInitializationListener?): Boolean {
        val reason = when {
            SdkInitializer.isInitialized -> "The SDK is already initialized"
            SdkInitializer.isInitializing -> "The SDK is being initialized"
            else -> return true
        }
        Logger.log(1, TAG, "$reason; initialize() with ${configuration.context.packageName} is ignored")
        listener?.onComplete(Error(reason))
        return false
    }

    protected fun printGrantedPermissions(context: Context, permissions: Array<String>) {
        permissions.forEach {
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
