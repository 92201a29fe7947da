package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.common.core.protocol.AdResponse
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches an ad: POSTs the request's JSON to [getConfigUrl] and parses the answer.
 */
abstract class ResponseHandler {

    abstract fun parseAdResponse(jsonResponse: JSONObject): AdResponse?

    abstract fun isValidAdResponse(adResponse: AdResponse): Boolean

    abstract fun getConfigUrl(): String

    /**
     * The parsed response, or null when it is not a valid one; a request that gets no answer in
     * [timeout] ms throws [AdFetchException] with FetchTimeout, any other failed request with
     * InternalError.
     */
    @Throws(AdFetchException::class)
    fun fetch(request: AdRequest, timeout: Int): AdResponse? {
        val response = NetworkCall(
            HttpRequest(HttpRequest.HttpMethod.POST, getConfigUrl(), "application/json", timeout, request.toJson().toString())
        ).execute()
        // Checked before isFailed: a timeout also has status 0 and would otherwise report
        // InternalError.
        if (response.timedOut) throw AdFetchException(BellalinAdRequestStatus.FetchTimeout)
        if (response.isFailed()) throw AdFetchException(BellalinAdRequestStatus.InternalError)
        val json = try {
            // A 2xx with no body fails to parse, so it gives null, not an exception.
            JSONObject(response.body ?: "")
        } catch (e: JSONException) {
            Logger.log(TAG, "The ad response is not JSON", e)
            return null
        }
        // A response that parses but fails validation is dropped just like one that is not JSON.
        return parseAdResponse(json)?.takeIf { isValidAdResponse(it) }
    }

    companion object {
        private val TAG = ResponseHandler::class.java.simpleName
    }
}
