/*
 * Holds render settings, a nested Mraid block, for the RENDER config type. Serialization goes
 * through one ConfigSerializer shared in the companion object. isValid passes only when the base
 * Config check passes and mraid is non-null and itself valid.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.common.configs.Config
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConfigType
import ai.bellalin.core.ConfigSerializer

import android.text.TextUtils

import org.json.JSONObject

@KeepFieldsAndConstructors
class RenderConfig : Config(ConfigType.RENDER) {
    var mraid: Mraid? = Mraid()

    /**
     * helper to json serialize this object.
     */
    override fun toJson(): JSONObject? = converter.serialize(this)

    /**
     * @see Config.type
     */
    override val type: String
        get() = ConfigType.RENDER.toString()

    /**
     * @see Config.isValid
     */
    override fun isValid(): Boolean {
        // The base check runs first, so a failing base returns false before mraid is read.
        if (!super.isValid())
            return false

        // A null mraid makes the whole config invalid rather than falling back to defaults.
        val mraid = this.mraid ?: return false
        return mraid.isValid()
    }

    @KeepFieldsAndConstructors
    class Mraid {
        var expiry: Int = 432000
        var retryCount: Int = 3
        var retryInterval: Int = 60000
        var url: String = "https://cdn.example/sdk/sdk/500/android/mraid.js"
        var cctEnabled = true

        fun isValid():Boolean{
            // Zero is accepted for every number; retryCount = 0 passes, while -1 or an empty url
            // fails.
            return !(this.expiry < 0 || this.retryCount < 0 || this.retryInterval < 0 || TextUtils.isEmpty(url))
        }
    }

    companion object ConverterCompanion {
        /**
         * One converter instance is shared by every RenderConfig.
         */
        val converter: ConfigSerializer<RenderConfig> = ConfigSerializer()
    }
}
