// Stand-in for the config server, the ad server and the event trackers, which can't be had here:
// a small HTTP server on 127.0.0.1 serving a data folder. For the tests and the example only.
package ai.bellalin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID

/**
 * GET /configs answers `configs.json`; POST /bid answers `ads/<adUnit>.json` for the request's ad
 * unit with a fresh requestId, or a valid response with no ads for an unknown unit; every request
 * under /events/ is recorded and answered [eventStatus] (200, or `eventStatus` of `server.json` in
 * the folder, or the system property `bellalin.stubEventStatus`).
 * `{{server}}` in the data becomes this server's base URL.
 */
class StubAdServer(private val dataDir: File = File(System.getProperty("bellalin.stubData", "stubs/data"))) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Path and query of each /events/ request, in arrival order. */
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Body of each /bid request. */
    val bidRequests: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())

    @Volatile
    var eventStatus: Int = File(dataDir, "server.json").takeIf { it.exists() }
        ?.let { JSONObject(it.readText()).optInt("eventStatus", 200) }
        ?: System.getProperty("bellalin.stubEventStatus")?.toInt() ?: 200

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    val configsUrl: String get() = "$baseUrl/configs"

    init {
        server.createContext("/configs") { exchange -> answer(exchange, 200, data("configs.json")) }
        server.createContext("/bid") { exchange -> answer(exchange, 200, bid(exchange)) }
        server.createContext("/events/") { exchange ->
            events.add(exchange.requestURI.rawPath + (exchange.requestURI.rawQuery?.let { "?$it" } ?: ""))
            answer(exchange, eventStatus, "")
        }
    }

    fun start(): StubAdServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun data(name: String): String = File(dataDir, name).readText().replace("{{server}}", baseUrl)

    private fun bid(exchange: HttpExchange): String {
        val request = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
        bidRequests.add(request)
        val file = File(dataDir, "ads/${request.optString("adUnit")}.json")
        val response = if (file.exists()) JSONObject(data("ads/${file.name}")) else JSONObject()
            .put("ads", org.json.JSONArray()).put("refreshConfig", false)
            .put("noAdFillEventUrl", "$baseUrl/events/nofill").put("auctionTimeout", 5000).put("auctionTimeoutSource", "server")
        return response.put("requestId", UUID.randomUUID().toString()).toString()
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }
}
