package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConfigSerializer
import ai.bellalin.core.ConfigType
import android.text.TextUtils
import org.json.JSONObject

/**
 * The root config: where the configs are fetched from, and whether the SDK is switched off.
 */
@KeepFieldsAndConstructors
class RootConfig(var url: String = "") : Config(ConfigType.ROOT) {

    /**
     * This stays null when the JSON has no sdk key.
     */
    var sdk: Sdk? = null

    override val type: String
        get() = ConfigType.ROOT.type

    /**
     * A root config without a URL is never valid, so it never replaces the one in use.
     */
    override fun isValid(): Boolean = super.isValid() && !TextUtils.isEmpty(url)

    /**
     * type has no backing field and configType is ignored, so the JSON holds only url and sdk.
     */
    override fun toJson(): JSONObject? = parser().serialize(this)

    @KeepFieldsAndConstructors
    class Sdk {
        var disabled: Boolean = false
    }

    companion object {
        fun parser(): ConfigSerializer<RootConfig> = ConfigSerializer()
    }
}
