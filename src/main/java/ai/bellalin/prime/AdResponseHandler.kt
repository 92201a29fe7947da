package ai.bellalin.prime

import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.common.core.protocol.AdResponse
import ai.bellalin.core.ConfigType
import ai.bellalin.core.ResponseHandler
import org.json.JSONObject

/**
 * Parsing targets BellalinAdResponse explicitly; parseAdResponse may return null, which callers must
 * handle.
 */
class AdResponseHandler : ResponseHandler() {
    override fun parseAdResponse(jsonResponse: JSONObject): AdResponse? =
        BellalinAdResponse.createParser().parse(jsonResponse, BellalinAdResponse::class.java)

    /**
     * The cast assumes the response came from parseAdResponse above; any other AdResponse subtype
     * throws ClassCastException.
     */
    override fun isValidAdResponse(adResponse: AdResponse) =
        (adResponse as BellalinAdResponse).isValid()

    // The ad request endpoint comes from the mediation client config
    override fun getConfigUrl(): String =
        (PrimeModule.getConfig(ConfigType.MEDIATION_CLIENT) as MediationClientConfig).url
}
