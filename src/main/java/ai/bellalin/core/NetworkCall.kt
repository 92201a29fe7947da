/*
 * Performs one blocking HTTP exchange and turns every outcome into a Response instead of throwing.
 * A reply of any status keeps its code and body, a socket timeout gives code 0 with timedOut set,
 * and any other exception gives code 0 alone. An opened connection is disconnected in finally.
 */
package ai.bellalin.core

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Runs one [HttpRequest] on the calling thread through HttpURLConnection.
 */
class NetworkCall(private val request: HttpRequest) {

    /**
     * [statusCode] is 0 when no answer came; [timedOut] tells a timeout from other failures.
     */
    class Response(val statusCode: Int, val body: String?, val timedOut: Boolean = false) {
        /**
         * Any status outside 200 to 299 counts as failed, including the 0 of an unanswered
         * request.
         */
        fun isFailed(): Boolean = statusCode !in 200..299
    }

    fun execute(): Response {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(request.url).openConnection() as HttpURLConnection
            connection.requestMethod = request.method.name
            connection.connectTimeout = request.timeout
            connection.readTimeout = request.timeout
            connection.setRequestProperty("Content-Type", request.contentType)
            request.body?.let { body ->
                connection.doOutput = true
                // doOutput must be set before the stream is opened; use closes the stream before
                // the response code is read.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // A non-2xx reply carries its body on the error stream, which can be null, leaving the
            // body null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            Response(code, stream?.bufferedReader()?.use { it.readText() })
        } catch (e: SocketTimeoutException) {
            // Caught ahead of the general Exception, which would otherwise hide the timeout flag.
            Logger.log(TAG, "Request to ${request.url} timed out", e)
            Response(0, null, timedOut = true)
        } catch (e: Exception) {
            Logger.log(TAG, "Request to ${request.url} failed", e)
            Response(0, null)
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        private val TAG = NetworkCall::class.java.simpleName
    }
}
