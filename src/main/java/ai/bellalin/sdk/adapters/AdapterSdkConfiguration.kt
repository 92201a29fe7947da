/*
 * Open base holding the context, the network config JSON, mTPName and an optional ad size for
 * adapter setup.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.AdSize
import android.content.Context
import org.json.JSONObject

open class AdapterSdkConfiguration(
    val context: Context,
    val mNetworkConfig: JSONObject,
    val mTPName: String,
    val mAdSize: AdSize? = null
)
