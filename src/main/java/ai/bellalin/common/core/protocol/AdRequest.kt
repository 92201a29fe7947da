package ai.bellalin.common.core.protocol

import ai.bellalin.ads.AdSize
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConfigSerializer
import org.json.JSONObject

/**
 * One ad request as the ad server gets it: the ad unit, its size in dp, the app's extras, the SDK's
 * metadata, the session and, in ext.tpnsdks, the header-bidding networks' versions and bid tokens
 * keyed by network id. The configs it was built with stay on the device.
 */
@KeepFieldsAndConstructors
class AdRequest(
    var adUnit: String = "",
    var adSize: AdSize? = null,
    var externalExtras: JSONObject? = null,
    var sdkMetadata: JSONObject? = null,
    @IgnoreField val signalsConfig: SignalsConfig? = null,
    @IgnoreField val rootConfig: RootConfig? = null,
    var sessionId: Long? = null,
    bidTokens: JSONObject? = null,
) {
    /**
     * Built from bidTokens, so the tokens go out nested under ext.tpnsdks, not as a top-level key.
     */
    var ext: Ext = Ext(bidTokens)

    @KeepFieldsAndConstructors
    class Ext(var tpnsdks: JSONObject? = null)

    /**
     * adSize becomes a nested object of width and height, and null fields are left out. A failed
     * serialization sends an empty object.
     */
    fun toJson(): JSONObject = ConfigSerializer<AdRequest>().serialize(this) ?: JSONObject()
}
