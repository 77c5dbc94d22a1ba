package com.obdalia.arengo.account

import org.json.JSONObject

/**
 * One request's answer. [status] is the HTTP code; [json] is the parsed body, if any.
 */
data class Answer(
    val status: Int,
    val json: JSONObject?,
) {
    /** True on the 2xx range. */
    val ok: Boolean get() = status in 200..299

    /** The answer's `error` field, when it is present and not empty. */
    val error: String?
        get() {
            // A missing key reads as an empty string, so it is treated the same as an empty
            // message.
            val message = json?.optString("error")
            return if (message.isNullOrEmpty()) null else message
        }
}
