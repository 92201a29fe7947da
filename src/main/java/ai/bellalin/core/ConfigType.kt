package ai.bellalin.core

/**
 * One constant per config class; [type] is its key in the config server's answer and in the
 * preferences.
 */
enum class ConfigType(val type: String) {
    ROOT("root"),
    SIGNALS("signals"),
    RENDER("render"),
    MEDIATION_CLIENT("mediationClient"),
    MEDIATION_SERVER("mediationServer");

    /**
     * A constant printed or put in a string template reads as its key, e.g. "mediationClient".
     */
    override fun toString(): String = type
}
