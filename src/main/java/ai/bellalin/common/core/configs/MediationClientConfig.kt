package ai.bellalin.common.core.configs

import ai.bellalin.common.configs.Config
import ai.bellalin.common.sdk.BaseBellalinInit.BellalinBuildType
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConfigSerializer
import ai.bellalin.core.ConfigType
import ai.bellalin.core.SdkEnvironment
import org.json.JSONObject

/**
 * Configuration class for MediationClientConfig.
 *
 * This class represents the configuration settings for mediation client.
 * It includes parameters like server endpoint URL, fetch timeout, and event reporting.
 *
 * @property url The bid endpoint; when empty, the default for the current build type is used.
 * @property fetchTimeout The fetch timeout. Default is 60000.
 * @property eventReporting Event reporting configuration with maximum retries, retry interval and retry timeout.
 * @property banner Banner ad configuration with window batch size and render timeout.
 */
@KeepFieldsAndConstructors
class MediationClientConfig : Config(ConfigType.MEDIATION_CLIENT) {
    override fun isValid(): Boolean {
        if (!super.isValid()) {
            return false
        }
        // All three must be present and valid; native and splash settings are never checked, so a
        // null or negative value there still passes.
        return eventReporting?.isValid() == true && banner?.isValid() == true && interstitial?.isValid() == true
    }

    /**
     * Each flag defaults to true, so a missing config includes every id.
     */
    var includeIds: IdParams? = IdParams()

    var url: String = ""
        get() {
            // An explicit url always wins; only an empty value falls back to the build type
            // endpoint.
            return field.ifEmpty {
                // The when lists every build type with no else branch, so a new build type will
                // not compile until it gets an endpoint.
                when (SdkEnvironment.buildType()) {
                    BellalinBuildType.CN -> "https://ads-cn.example/bid"
                    BellalinBuildType.ROW -> "https://ads-global.example/bid"
                }
            }
        }

    var fetchTimeout: Int = 60000

    var eventReporting: EventReporting? = EventReporting()

    var banner: BannerConfigs? = BannerConfigs()

    var interstitial: InterstitialConfigs? = InterstitialConfigs()

    var native: NativeConfigs? = NativeConfigs()

    var splash: SplashConfigs? = SplashConfigs()

    /**
     * Converts this object to a [JSONObject].
     * @return The [JSONObject] representation of this object.
     */
    override fun toJson(): JSONObject? = Companion.createSerializer().serialize(this)

    override val type: String
        get() = ConfigType.MEDIATION_CLIENT.toString()

    /**
     * Configuration class for event reporting within the ad system.
     *
     * @property maxRetries The maximum number of retry attempts. Default is 3.
     * @property retryInterval The time interval between retry attempts. Default is 15000.
     * @property retryTimeOut The retry timeout. Default is 30000.
     */
    @KeepFieldsAndConstructors
    class EventReporting {
        // Zero counts as valid for every field, so a zero retry count or zero interval is
        // accepted.
        fun isValid(): Boolean = maxRetries >= 0 && retryInterval >= 0 && retryTimeOut >= 0
        var maxRetries = 3
        var retryInterval = 15000
        var retryTimeOut = 30000
    }

    @KeepFieldsAndConstructors
    class BannerConfigs {
        /**
         * Shared shape for each ad type: window size and render timeout must be non-negative, and
         * zero is allowed.
         */
        fun isValid(): Boolean = windowBatchSize >= 0 && s2sRenderTimeOut >= 0
        var windowBatchSize: Int = 1
        var s2sRenderTimeOut: Long = 5000
    }

    @KeepFieldsAndConstructors
    class InterstitialConfigs {
        /**
         * Interstitial also checks showTimeOut; defaults give a batch of 2 with 10000 render and
         * show timeouts.
         */
        fun isValid(): Boolean = windowBatchSize >= 0 && s2sRenderTimeOut >= 0 && showTimeOut >= 0
        var windowBatchSize: Int = 2
        var s2sRenderTimeOut: Long = 10000
        var showTimeOut: Long = 10000
    }

    @KeepFieldsAndConstructors
    class NativeConfigs {
        fun isValid(): Boolean = windowBatchSize >= 0 && s2sRenderTimeOut >= 0
        var windowBatchSize: Int = 1
        var s2sRenderTimeOut: Long = 30000
    }

    @KeepFieldsAndConstructors
    class SplashConfigs {
        fun isValid(): Boolean = windowBatchSize >= 0 && s2sRenderTimeOut >= 0
        var windowBatchSize: Int = 1
        var s2sRenderTimeOut: Long = 10000
    }

    @KeepFieldsAndConstructors
    class IdParams {
        var o1 = true
        var um5 = true
        var gpid = true
    }

    /**
     * Provides the serializer for this class.
     */
    companion object {
        /**
         * Creates a serializer for this class.
         * @return The configuration serializer.
         */
        fun createSerializer(): ConfigSerializer<MediationClientConfig> = ConfigSerializer<MediationClientConfig>()
    }
}
