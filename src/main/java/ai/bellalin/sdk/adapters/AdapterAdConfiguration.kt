/*
 * Adds per-load data to the SDK-level adapter configuration: the ad format, the line-item JSON and
 * id, and an optional ad response and bid token.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.AdSize
import ai.bellalin.prime.AdType
import android.content.Context
import org.json.JSONObject

/**
 * sdkAdapterConfig becomes mNetworkConfig in the parent; context, tpName and adSize pass through
 * unchanged.
 */
class AdapterAdConfiguration(
    context: Context,
    val mAdFormat: AdType,
    val mLineItemConfig: JSONObject,
    val mLineItemId: String?,
    tpName: String,
    val adResponse: String? = null,
    val mBidToken: String? = null,
    adSize: AdSize? = null,
    sdkAdapterConfig: JSONObject
): AdapterSdkConfiguration(context, sdkAdapterConfig, tpName, adSize )
