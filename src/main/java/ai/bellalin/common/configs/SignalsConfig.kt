/*
 * A config of type SIGNALS with no fields, serialized through its own ConfigSerializer.
 */
package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConfigSerializer
import ai.bellalin.core.ConfigType
import org.json.JSONObject

/**
 * The signals config; it holds no setting of its own.
 */
@KeepFieldsAndConstructors
class SignalsConfig : Config(ConfigType.SIGNALS) {

    /**
     * Both this type and the base class's configType come from ConfigType.SIGNALS, so the
     * inherited isValid always holds.
     */
    override val type: String
        get() = ConfigType.SIGNALS.type

    override fun toJson(): JSONObject? = parser().serialize(this)

    companion object {
        fun parser(): ConfigSerializer<SignalsConfig> = ConfigSerializer()
    }
}
