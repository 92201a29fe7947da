/*
 * Maps each ConfigType to a Config, either as a fresh default instance through create or by
 * parsing a JSONObject through fromJson. Both functions handle the same five types, ROOT, SIGNALS,
 * RENDER, MEDIATION_CLIENT and MEDIATION_SERVER, and throw IllegalArgumentException for any other
 * value. Only the ROOT default depends on state outside the call, since the SDK build type picks
 * its endpoint.
 */
package ai.bellalin.prime

import ai.bellalin.common.configs.Config
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.common.sdk.BaseBellalinInit.BellalinBuildType
import ai.bellalin.core.ConfigType
import ai.bellalin.core.SdkEnvironment
import androidx.annotation.VisibleForTesting
import org.json.JSONObject

/**
 * The private constructor leaves the companion object as the only entry point, so callers use
 * ConfigFactory.create and ConfigFactory.fromJson without creating instances.
 */
class ConfigFactory private constructor() {
    companion object {
        @Throws(IllegalArgumentException::class)
        fun create(configType: ConfigType): Config {
            return when (configType) {
                // CN builds point the root config at the .cn host, and every other build type
                // falls to the else branch and gets the .ai host.
                ConfigType.ROOT -> if (SdkEnvironment.buildType() == BellalinBuildType.CN) {
                    RootConfig("https://wc.bellalin.cn/configs")
                } else {
                    RootConfig("https://wc.bellalin.ai/configs")
                }
                ConfigType.SIGNALS -> SignalsConfig()
                ConfigType.RENDER -> RenderConfig()
                ConfigType.MEDIATION_CLIENT -> MediationClientConfig()
                ConfigType.MEDIATION_SERVER -> MediationServerConfig()
                else -> throw IllegalArgumentException()
            }
        }

        @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
        @Throws(IllegalArgumentException::class)
        fun fromJson(configType: ConfigType, jsonObject: JSONObject): Config? {
            return when (configType) {
                ConfigType.ROOT -> RootConfig.parser().parse(jsonObject, RootConfig::class.java)
                ConfigType.SIGNALS -> SignalsConfig.parser().parse(jsonObject, SignalsConfig::class.java)
                ConfigType.RENDER -> RenderConfig.converter.parse(jsonObject, RenderConfig::class.java)
                ConfigType.MEDIATION_CLIENT -> MediationClientConfig.createSerializer().parse(jsonObject, MediationClientConfig::class.java)
                ConfigType.MEDIATION_SERVER -> MediationServerConfig.createSerializer().parse(jsonObject, MediationServerConfig::class.java)
                else -> throw IllegalArgumentException()
            }
        }
    }
}
