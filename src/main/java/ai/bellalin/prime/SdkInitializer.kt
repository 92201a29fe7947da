package ai.bellalin.prime

import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.core.ConfigType
import ai.bellalin.core.SdkInitializer as BaseSdkInitializer
import android.content.Context

object SdkInitializer : BaseSdkInitializer() {
    /**
     * Version name follows pattern "{{sdkName}}-{{versionName}}".
     */
    override val version: String
        get() = SdkInfo.run {
            "$sdkName-$sdkVersion"
        }

    override val dependencies: Array<ConfigType>
        get() = arrayOf(ConfigType.MEDIATION_SERVER, ConfigType.MEDIATION_CLIENT)

    private var adaptersLoaded = false

    /**
     * Treats a missing sdk section as enabled; only an explicit true disables.
     */
    val isDisabled: Boolean get() =
        (PrimeModule.getConfig(ConfigType.ROOT) as RootConfig)
            .sdk?.disabled == true

    /**
     * Order matters: configs are awaited and loaded before the dependency check, and the event
     * reporter only starts once the module is ready.
     */
    override suspend fun awaitReady(): Boolean {
        PrimeModule.awaitConfigs()
        PrimeModule.loadConfigs(dependencies, false)
        if (!PrimeModule.isConfigured(dependencies)) {
            return false
        }
        PrimeModule.onReady()

        AdEventReporter.start()
        return true
    }

    override suspend fun initialize(context: Context?): Boolean {
        if (!initializeCore(context)) {
            return false
        }

        // Adapters are set up once per process; a null context or a config without adapters (none
        // fetched yet) skips this and leaves the flag false so a later call can retry.
        if (!adaptersLoaded && context != null) {
            val mediationConfig =
                PrimeModule.getConfig(ConfigType.MEDIATION_SERVER) as MediationServerConfig
            val adapters = mediationConfig.adapters
            AdapterInitManager.initAdapters(context, adapters)
            adaptersLoaded = adapters != null
        }

        // marked ready
        markReady(true)
        // The result reflects the base initializer's state after marking ready.
        return isInitialized
    }

    override suspend fun postInitialize() {
        PrimeModule.awaitStart()
        AdEventReporter.start()
    }
}
