/*
 * Public entry point. Its companion object runs SDK initialisation and reports the SDK version
 * from SdkInfo.
 */
package ai.bellalin.sdk

import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.prime.SdkInfo
import ai.bellalin.prime.SdkInitializer

class BellalinSdk private constructor() {
    companion object : BaseBellalinInit() {
        override fun initialize(configuration: BellalinSdkConfiguration, listener: BellalinSdkInitializationListener?) {
            // Permissions are printed and SdkInitializer runs only when processInit returns true;
            // otherwise initialize does nothing further.
            if(processInit(configuration, listener)){
                printGrantedPermissions(context = configuration.context, permissions = emptyArray())
                SdkInitializer.initialize(configuration, listener)
            }
        }
        override fun getSDKVersion(): String {
            return SdkInfo.sdkVersion
        }
    }
}
