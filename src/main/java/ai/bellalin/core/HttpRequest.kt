package ai.bellalin.core

/**
 * One HTTP request; [timeout] in ms bounds both connecting and reading.
 */
class HttpRequest(
    val method: HttpMethod,
    val url: String,
    val contentType: String,
    val timeout: Int,
    val body: String? = null,
) {
    /**
     * Its name is the verb NetworkCall sets on the connection, so only these two are sent.
     */
    enum class HttpMethod { GET, POST }
}
