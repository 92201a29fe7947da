package ai.bellalin.core

import ai.bellalin.common.configs.Config
import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps each config type's JSON in SharedPreferences, with the time it was stored and how long it
 * stays fresh.
 */
abstract class BasePrefs(context: Context, sharedPrefName: String) {

    /**
     * Private mode keeps the stored configs to this app.
     */
    private val prefs = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE)

    abstract fun loadConfig(configType: ConfigType, configJson: JSONObject): Config?

    /**
     * The stored config of this type when it parses and is valid, else null.
     */
    fun getConfig(configType: ConfigType): Config? {
        val stored = prefs.getString(CONFIG_KEY + configType.type, null) ?: return null
        return try {
            // A stored config that is invalid or not JSON counts as absent, so getConfig goes on
            // to fetch.
            loadConfig(configType, JSONObject(stored))?.takeIf { it.isValid() }
        } catch (e: JSONException) {
            Logger.log(TAG, "Stored ${configType.type} config is not JSON", e)
            null
        }
    }

    fun saveConfig(configType: ConfigType, config: Config) {
        // A config that cannot be serialized is not stored, and the one stored before stays.
        val json = config.toJson() ?: return
        prefs.edit()
            .putString(CONFIG_KEY + configType.type, json.toString())
            .putLong(UPDATED_KEY + configType.type, System.currentTimeMillis())
            .remove(EXPIRY_KEY + configType.type)
            .apply()
    }

    /**
     * When this type was last stored, in ms since the epoch; null when it never was.
     */
    fun lastUpdatedAt(configType: ConfigType): Long? =
        if (prefs.contains(UPDATED_KEY + configType.type)) prefs.getLong(UPDATED_KEY + configType.type, 0) else null

    /**
     * How long, in ms, the stored config of this type stays fresh; 0 makes it stale at once. Storing
     * a new config of the type brings back the default.
     */
    fun setExpiry(configType: ConfigType, expiry: Long) {
        // Call this after saving, since a later save of the type removes it again.
        prefs.edit().putLong(EXPIRY_KEY + configType.type, expiry).apply()
    }

    fun isExpired(configType: ConfigType): Boolean {
        // A type that was never stored is always stale.
        val updated = lastUpdatedAt(configType) ?: return true
        val expiry = prefs.getLong(EXPIRY_KEY + configType.type, DEFAULT_EXPIRY)
        // With the default expiry, a config stored exactly 24 h ago is stale, since 86 400 000 ms
        // is not below 86 400 000.
        return System.currentTimeMillis() - updated >= expiry
    }

    companion object {
        private val TAG = BasePrefs::class.java.simpleName
        private const val CONFIG_KEY = "config_"
        private const val UPDATED_KEY = "updated_"
        private const val EXPIRY_KEY = "expiry_"
        /**
         * 24 h in ms: 24 × 60 × 60 × 1000 = 86 400 000.
         */
        const val DEFAULT_EXPIRY = 24 * 60 * 60 * 1000L
    }
}
