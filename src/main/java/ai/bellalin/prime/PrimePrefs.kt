/*
 * Preferences store that parses stored config JSON through ConfigFactory, the same way PrimeModule
 * does.
 */
package ai.bellalin.prime

import ai.bellalin.common.configs.Config
import ai.bellalin.core.BasePrefs
import ai.bellalin.core.ConfigType
import android.content.Context
import org.json.JSONObject

class PrimePrefs(context: Context, sharedPrefName: String) : BasePrefs(context,sharedPrefName){
  /**
   * Writes an expiry of 0 for MEDIATION_CLIENT only; the expiries of other config types are left
   * as they are.
   */
  fun resetExpiry() {
    setExpiry(ConfigType.MEDIATION_CLIENT, 0)
  }

  override fun loadConfig(configType: ConfigType, configJson: JSONObject): Config? {
    return ConfigFactory.fromJson(configType, configJson)
  }
}
