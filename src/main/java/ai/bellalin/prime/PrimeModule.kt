/*
 * Connects the prime module to BaseModule. ConfigFactory turns config JSON into Config objects and
 * supplies the defaults. The module reports its version and the SDK name from SdkInfo, lists the
 * five config types it handles, maps type strings back to ConfigType, and builds the preferences
 * store.
 */
package ai.bellalin.prime

import ai.bellalin.common.configs.Config
import ai.bellalin.core.BaseModule
import ai.bellalin.core.BasePrefs
import ai.bellalin.core.ConfigType
import android.content.Context
import org.json.JSONObject

object PrimeModule : BaseModule() {
  override fun loadConfig(configType: ConfigType, configJson: JSONObject): Config? {
    return ConfigFactory.fromJson(configType, configJson)
  }
  override fun getVersion(): String {
    // Returns a fixed string, unlike getSdkName, which reads SdkInfo.
    return "1.0.0"
  }
  override fun getSdkName(): String {
    return SdkInfo.sdkName
  }
  override fun getDefaultConfig(configType: ConfigType): Config {
    return ConfigFactory.create(configType)
  }
  var sharedPrefs: PrimePrefs? = null
  /**
   * Each call replaces sharedPrefs with a new PrimePrefs and returns that same instance, so
   * sharedPrefs stays null until createPrefs has run.
   */
  override fun createPrefs(context: Context, prefName: String): BasePrefs {
    sharedPrefs = PrimePrefs(context, prefName)
    return sharedPrefs as PrimePrefs
  }
  override fun getConfigTypes(): Array<ConfigType> {
    return arrayOf(ConfigType.ROOT, ConfigType.MEDIATION_CLIENT, ConfigType.MEDIATION_SERVER, ConfigType.RENDER, ConfigType.SIGNALS)
  }
  override fun parseConfigType(type: String): ConfigType {
    // Unrecognised types fall back to ROOT
    return when (type) {
      ConfigType.MEDIATION_SERVER.type -> ConfigType.MEDIATION_SERVER
      ConfigType.SIGNALS.type -> ConfigType.SIGNALS
      ConfigType.RENDER.type -> ConfigType.RENDER
      ConfigType.MEDIATION_CLIENT.type -> ConfigType.MEDIATION_CLIENT
      else -> ConfigType.ROOT
    }
  }
}
