/*
 * Sends one HTTP request and returns its status plus the reply body, parsed into a JSONObject or
 * null. request adds headers only for non-null arguments, streams any JSON body, then reads the
 * stream that matches the status and hands its text to parse. No state outlives a call.
 */
package com.obdalia.arengo.account

import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// The real remote: plain HttpURLConnection, no dependency. Every call carries connect and
// read timeouts and never follows redirects.
class HttpRemote : Remote {
    override fun request(
        origin: String,
        method: String,
        path: String,
        token: String?,
        accountId: String?,
        body: JSONObject?,
        ifMatch: String?): Answer {
        // Trailing slashes are trimmed, so origin "a/" with path "/x" gives "a/x", not "a//x".
        val connection = URL(origin.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (accountId != null) {
                connection.setRequestProperty("X-Arengo-Account", accountId)
            }
            // The revision is sent as a quoted entity tag.
            if (ifMatch != null) {
                connection.setRequestProperty("If-Match", "\"$ifMatch\"")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                // Sends an unchunked body whose Content-Length is the UTF-8 byte count, not the
                // character count.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // Statuses of 400 and up are read from errorStream, because inputStream throws for
            // them; a null errorStream becomes an empty string below.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return Answer(status, parse(text))
        } finally {
            // Runs on success and on any exception, so the connection is released either way.
            connection.disconnect()
        }
    }

    // An empty or unreadable body parses to null instead of throwing.
    private fun parse(text: String): JSONObject? {
        if (text.isBlank()) return null
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
    }
}
