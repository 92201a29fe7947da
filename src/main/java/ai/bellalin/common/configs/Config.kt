package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.core.ConfigType
import org.json.JSONObject

/**
 * A config of one [ConfigType]; only a valid config replaces the one in use.
 */
abstract class Config(@IgnoreField val configType: ConfigType) {

    abstract val type: String

    /**
     * Valid only when the type string matches the ConfigType given to the constructor; subclasses
     * add their checks on top.
     */
    open fun isValid(): Boolean = type == configType.type

    abstract fun toJson(): JSONObject?
}
