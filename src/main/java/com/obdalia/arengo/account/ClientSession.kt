package com.obdalia.arengo.account

import org.json.JSONObject

/**
 * A client session: who this app is talking to, as what, and until when.
 */
data class ClientSession(
    val origin: String,
    val token: String,
    val expiresAt: String,
    val sessionId: String,
    val label: String,
    val accountId: String?,
    val email: String?,
    val workspace: String?,
) {
    /**
     * Reads a session back from [toJson]'s form. Returns null when the token does not match
     * [ClientRoutes.TOKEN] or the origin is empty; empty or null optional fields become null.
     */
    companion object {
        fun fromJson(json: JSONObject): ClientSession? {
            val token = json.optString("token")
            val origin = json.optString("origin")
            // Only token and origin are checked; the other required strings fall back to empty
            // when absent.
            if (!ClientRoutes.TOKEN.matches(token) || origin.isEmpty()) return null
            // Optional fields also test isNull, so a JSONObject.NULL written by toJson is never
            // read back as a value.
            return ClientSession(
                origin = origin,
                token = token,
                expiresAt = json.optString("expiresAt"),
                sessionId = json.optString("sessionId"),
                label = json.optString("label"),
                accountId = json.optString("accountId").takeIf { it.isNotEmpty() && !json.isNull("accountId") },
                email = json.optString("email").takeIf { it.isNotEmpty() && !json.isNull("email") },
                workspace = json.optString("workspace").takeIf { it.isNotEmpty() && !json.isNull("workspace") },
            )
        }
    }

    fun withAccount(accountId: String, email: String?, workspace: String?): ClientSession =
        copy(accountId = accountId, email = email, workspace = workspace)

    /**
     * Origin, session and account stay the same; only the credential and its expiry change.
     */
    fun withToken(token: String, expiresAt: String): ClientSession =
        copy(token = token, expiresAt = expiresAt)

    /**
     * Nulls are written as JSONObject.NULL; fromJson turns these, and empty strings, back into
     * null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("origin", origin)
        .put("token", token)
        .put("expiresAt", expiresAt)
        .put("sessionId", sessionId)
        .put("label", label)
        .put("accountId", accountId ?: JSONObject.NULL)
        .put("email", email ?: JSONObject.NULL)
        .put("workspace", workspace ?: JSONObject.NULL)
}
