package ai.bellalin.core

import ai.bellalin.common.configs.Config
import ai.bellalin.common.configs.RootConfig
import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one config per type. A config comes from memory, else from the preferences, else from the
 * config server, else it is the type's default; it is replaced only by a valid one. The server is
 * asked at the root config's URL, or at the JVM system property [CONFIGS_URL_PROPERTY] where set.
 */
abstract class BaseModule {

    /**
     * A concurrent map lets getConfig's unlocked first read see configs written by fetches on IO
     * threads.
     */
    private val configs = ConcurrentHashMap<ConfigType, Config>()
    /**
     * With a supervisor job, a failed refresh does not cancel the scope, so later refreshes can
     * still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Completed by the first onReady only; after that, awaitStart returns at once.
     */
    private val ready = CompletableDeferred<Unit>()
    private var prefs: BasePrefs? = null
    private var refreshJob: Deferred<Unit>? = null
    /**
     * Set before fetching, so callers for other types do not fetch again. isConfigured clears it
     * when a type is still not valid.
     */
    private var fetchTried = false

    abstract fun loadConfig(configType: ConfigType, configJson: JSONObject): Config?

    abstract fun getVersion(): String

    abstract fun getSdkName(): String

    abstract fun getDefaultConfig(configType: ConfigType): Config

    abstract fun createPrefs(context: Context, prefName: String): BasePrefs

    abstract fun getConfigTypes(): Array<ConfigType>

    abstract fun parseConfigType(type: String): ConfigType

    /**
     * The preferences, opened on first use once initialization has given a context; stored configs
     * that are stale are then fetched again in the background.
     */
    @Synchronized
    private fun prefs(): BasePrefs? {
        prefs?.let { return it }
        // Null until initialization has set a context. Every caller then falls back to defaults or
        // does nothing.
        val context = SdkEnvironment.context ?: return null
        val created = createPrefs(context, "${getSdkName()}_configs")
        prefs = created
        // Only types that have a valid stored config and are stale are fetched here; missing types
        // are fetched by the first getConfig.
        val stale = getConfigTypes().filter { created.isExpired(it) && created.getConfig(it) != null }
        if (stale.isNotEmpty()) {
            // The refresh runs on an IO thread. Its prefs() call waits on this lock until prefs is
            // set.
            refreshJob = scope.async { refreshConfigs(stale.toTypedArray(), true) }
        }
        return created
    }

    /**
     * Never null: the config in memory, else the stored one, else the one fetched now (once, and
     * once more after a failed [isConfigured]), else the default.
     */
    fun getConfig(configType: ConfigType): Config {
        // Read without the lock first, then again under it, since another thread may have filled
        // the entry meanwhile.
        configs[configType]?.let { return it }
        synchronized(this) {
            configs[configType]?.let { return it }
            val store = prefs() ?: return getDefaultConfig(configType)
            store.getConfig(configType)?.let {
                configs[configType] = it
                return it
            }
            if (!fetchTried) {
                fetchTried = true
                // The fetch runs while the lock on this module is held, so other getConfig callers
                // that miss memory wait for it.
                fetchConfigs(getConfigTypes())
            }
        }
        // Filled when the fetch got a valid config of this type. A default is returned but never
        // kept in memory.
        return configs[configType] ?: getDefaultConfig(configType)
    }

    /**
     * Waits for the background fetch of stale configs, if one runs.
     */
    suspend fun awaitConfigs() {
        prefs()
        // Null when nothing was stale, so this then returns at once.
        refreshJob?.await()
    }

    /**
     * Takes these types from the preferences into memory: those not in memory yet, or all of them
     * when [force] is set.
     */
    fun loadConfigs(configTypes: Array<ConfigType>, force: Boolean) {
        val store = prefs() ?: return
        // Without force, a config already in memory wins over the stored one.
        configTypes.filter { force || !configs.containsKey(it) }.forEach { type ->
            store.getConfig(type)?.let { configs[type] = it }
        }
    }

    /**
     * Whether each of these types has a valid config; when not, the next [getConfig] that finds a
     * config missing (that of a retried initialization, off the main thread) fetches again.
     */
    fun isConfigured(configTypes: Array<ConfigType>): Boolean =
        configTypes.all { getConfig(it).isValid() }.also { if (!it) fetchTried = false }

    fun onReady() {
        ready.complete(Unit)
    }

    suspend fun awaitStart() {
        ready.await()
    }

    /**
     * Fetches these types from the config server when [force] is set or one of them is stale.
     */
    suspend fun refreshConfigs(configTypes: Array<ConfigType>, force: Boolean) {
        val store = prefs() ?: return
        // Without force, one stale type is enough to fetch every type given.
        if (force || configTypes.any { store.isExpired(it) }) {
            fetchConfigs(configTypes)
        }
    }

    /**
     * Keeps and stores each valid config of these types that the server gives; a type that is
     * missing or invalid keeps the config it had.
     */
    private fun fetchConfigs(configTypes: Array<ConfigType>) {
        val store = prefs() ?: return
        val rootConfig = configs[ConfigType.ROOT] ?: store.getConfig(ConfigType.ROOT) ?: getDefaultConfig(ConfigType.ROOT)
        // getDefaultConfig and the stored ROOT config must be RootConfig instances, or this cast
        // throws.
        val url = System.getProperty(CONFIGS_URL_PROPERTY) ?: (rootConfig as RootConfig).url
        val response = NetworkCall(HttpRequest(HttpRequest.HttpMethod.GET, url, "application/json", FETCH_TIMEOUT)).execute()
        if (response.isFailed()) {
            Logger.log(2, TAG, "Configs could not be fetched from $url")
            return
        }
        val json = try {
            // A missing body becomes empty text, which is not JSON, so the fetch ends here.
            JSONObject(response.body ?: "")
        } catch (e: JSONException) {
            Logger.log(TAG, "The configs from $url are not JSON", e)
            return
        }
        for (key in json.keys()) {
            val type = parseConfigType(key)
            // Skips types not asked for, and keys that parseConfigType maps to a type whose name
            // they do not match exactly.
            if (type !in configTypes || type.type != key) continue
            // A key whose value is not a JSON object counts as invalid.
            val config = json.optJSONObject(key)?.let { loadConfig(type, it) }
            if (config == null || !config.isValid()) {
                Logger.log(2, TAG, "The fetched $key config is not valid; the one in use stays")
                continue
            }
            // Kept in memory first, then stored; storing stamps the update time and resets the
            // expiry.
            configs[type] = config
            store.saveConfig(type, config)
        }
    }

    companion object {
        private val TAG = BaseModule::class.java.simpleName
        /**
         * Read on every fetch, so setting it any time before a fetch takes effect.
         */
        const val CONFIGS_URL_PROPERTY = "bellalin.configsUrl"
        private const val FETCH_TIMEOUT = 10000
    }
}
