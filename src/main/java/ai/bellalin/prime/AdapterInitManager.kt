/*
 * Initializes mediation network adapters and records whether each one succeeded in a shared map
 * keyed by network name. It also collects bid tokens for header bidding. initAdapters skips
 * adapters already marked as initialized, builds a configuration for each remaining one, and
 * starts them in parallel on coroutines. initAdapterForAd does the same work for a single adapter
 * on the calling thread. Both paths end in logInitResult, which writes true or false into initMap.
 * fetchBidTokens does not touch initMap; it builds a JSON object that maps each network id to its
 * SDK version and bid token.
 */
package ai.bellalin.prime

import ai.bellalin.ads.controllers.BidTokenFetcher
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.core.Logger
import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

internal object AdapterInitManager {
    private val TAG = AdapterInitManager::class.java.simpleName
    private const val VERSION_KEY = "ver"
    const val BID_TOKEN_KEY = "bidtoken"

    /*
    This map holds the results of initialized adapters,
    where each entry is an adapter's Third-Party Name (TPName)
     */
    private val initMap = ConcurrentHashMap<String, Boolean>()
    /**
     * Parent job for every coroutine that initAdapters starts through scope.
     */
    private val job = Job()
    /**
     * Work runs on Dispatchers.Default, so initMap can be written from several threads at once;
     * it is a concurrent map for that.
     */
    private val scope = CoroutineScope(job + Dispatchers.Default)

    /**
     * Returns the live map itself, so callers see results that are written after this call.
     */
    internal fun getInitMap(): ConcurrentHashMap<String, Boolean> {
        return initMap
    }

    private fun createAdapterConfigs(
        adapters: List<MediationServerConfig.Adapters>?,
        sdkContext: Context,
    ): List<AdapterSdkConfiguration> {
        val adapterConfigs = mutableListOf<AdapterSdkConfiguration>()
        adapters?.let {
            for (adapter in it) {
                // Only a stored true counts as initialized, so an adapter whose earlier attempt
                // failed (false) is configured and tried again.
                if (!isInitialized(adapter.adapterName!!)) {
                    adapterConfigs.add(
                        AdapterSdkConfiguration(
                            sdkContext,
                            mNetworkConfig = adapter.adapterMeta,
                            mTPName = adapter.adapterName!!
                        )
                    )
                }
            }
        }

        return adapterConfigs
    }

    // Initializes the adapter and records the result through the init listener
    private fun startAdapterInit(adapterSdkConfiguration: AdapterSdkConfiguration) {
        // When the factory returns null, no listener is registered and no initMap entry is written
        // for this name.
        val adapter = AdapterFactory.getSdkAdapter(adapterSdkConfiguration)
        adapter?.initOnSDKInit(adapterSdkConfiguration, sdkListener = object : BellalinSdkInitializationListener {
            override fun onComplete(error: Error?) {
                logInitResult(error, adapterSdkConfiguration)
            }
        })
    }

    // Initializes the adapter directly and records the returned result
    private fun initAdapterOnAdLoad(adapterSdkConfiguration: AdapterSdkConfiguration){
        // A null adapter is skipped, leaving no entry in initMap, as in startAdapterInit.
        val adapter = AdapterFactory.getSdkAdapter(adapterSdkConfiguration) ?: return
        val error = adapter.initOnAdLoad(adapterSdkConfiguration)
        logInitResult(error, adapterSdkConfiguration)
    }

    private fun logInitResult(error: Error?, adapterSdkConfiguration: AdapterSdkConfiguration) {
        if (error == null) {
            Logger.log(2, TAG, "${adapterSdkConfiguration.mTPName} Adapter initialized successfully")
            initMap[adapterSdkConfiguration.mTPName] = true
        } else {
            Logger.log(2, TAG, "${adapterSdkConfiguration.mTPName} Adapter initialization failed - ${error.message}")
            initMap[adapterSdkConfiguration.mTPName] = false
        }
    }

    private fun isInitialized(tpName: String): Boolean {
        // The containsKey check means the non-null assertion is reached only for a key that
        // exists, so a name never seen gives false.
        return initMap.containsKey(tpName) && initMap[tpName]!!
    }

    // Collects each bidder's SDK version and bid token, keyed by network id
    internal suspend fun fetchBidTokens(
        sdkContext: Context?,
        bidderInfo: List<MediationServerConfig.Adapters>?,
    ): JSONObject {
        Logger.log(TAG , "Fetching HB Adapter Meta Info")
        val jsonObject = JSONObject()
        bidderInfo?.forEach {
            val adapterConfiguration = AdapterSdkConfiguration(
                sdkContext!!,
                mNetworkConfig = it.adapterMeta,
                mTPName = it.adapterName!!
            )
            // A bidder appears in the result only when the factory returns an adapter for it. The
            // entry has the shape {networkId: {"ver": version, "bidtoken": token}}.
            val bidToken: String?
            val adapter = AdapterFactory.getSdkAdapter(adapterConfiguration)
            val bidTokenFetcher = BidTokenFetcher()
            if (adapter != null) {
                val value = JSONObject().apply {
                    put(VERSION_KEY, adapter.getSDKVersion())
                }
                bidToken = bidTokenFetcher.fetchBid(adapter, adapterConfiguration)
                value.put(BID_TOKEN_KEY, bidToken)
                jsonObject.put(it.networkId!!, value)
            }

            if (jsonObject.length() == 0) {
                Logger.log(TAG,
                    "No HB Meta is available."
                )
            }
        }
        // An empty object is returned when bidderInfo is null or empty, or when no adapter was
        // found.
        return jsonObject
    }

    // Initializes all adapters that are not initialized yet, in parallel
    internal suspend fun initAdapters(
        sdkContext: Context,
        adapters: List<MediationServerConfig.Adapters>?,
    ) {
        val adapterConfigs = createAdapterConfigs(adapters, sdkContext)
        // awaitAll waits until every startAdapterInit call has returned. Whether each listener has
        // already written its result by then depends on the adapter's initOnSDKInit.
        adapterConfigs.map {
            scope.async {
                startAdapterInit(it)
            }
        }.awaitAll()
    }

    /**
     * Unlike initAdapters, this runs on the caller's thread and does not check initMap first.
     */
    internal fun initAdapterForAd(adapterSdkConfiguration: AdapterSdkConfiguration){
        initAdapterOnAdLoad(adapterSdkConfiguration)
    }
}
