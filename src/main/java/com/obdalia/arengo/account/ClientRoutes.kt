package com.obdalia.arengo.account

import java.net.URI
import java.net.URISyntaxException
import org.json.JSONObject

/**
 * The paths the native client calls. Paths only; the origin is supplied by the caller.
 */
object ClientRoutes {
    const val LOGIN_START = "/arengo/client/login/start"
    const val LOGIN_TOKEN = "/arengo/client/login/token"
    const val RENEW = "/arengo/client/session/renew"
    const val LOGOUT = "/arengo/client/session/logout"
    const val SESSION = "/arengo/client/api/session"
    const val MEMORY = "/arengo/client/api/memory"

    /** A pairing code: two groups of four characters from `A-Z` and `2-9`, joined by a dash. */
    val CODE = Regex("^[A-Z2-9]{4}-[A-Z2-9]{4}$")

    /** A client token — `arc_` plus two lower-case hex runs. */
    val TOKEN = Regex("^arc_[a-f0-9]{8}_[a-f0-9]{40}$")

    /** The body that starts a pairing. The client labels itself with its own name. */
    fun startBody(): JSONObject = JSONObject().put(
        "client",
        JSONObject().put("name", "Arengo for Android").put("kind", "android"),
    )

    /**
     * Trusts a URL only when it is exactly the approval page: same origin, the path `/arengo/`, one
     * `connect` query parameter carrying [code], and no fragment or user-info.
     */
    fun isApprovalUrl(origin: String, url: String, code: String): Boolean {
        // An origin or URL that cannot be parsed never matches.
        val base = try {
            URI(origin)
        } catch (_: URISyntaxException) {
            return false
        }
        val url = try {
            URI(url)
        } catch (_: URISyntaxException) {
            return false
        }
        // A relative URL has no scheme and is rejected.
        val scheme = url.scheme ?: return false
        // Path and query are compared in raw, undecoded form: the path must be exactly `/arengo/`
        // (`/arengo` fails), and the query exactly `connect=<code>`, so any extra parameter
        // rejects the URL.
        return scheme.equals(base.scheme, ignoreCase = true) &&
            url.rawUserInfo == null &&
            url.rawFragment == null &&
            // A port is part of the origin — same host on another port is another origin, not ours.
            url.host?.equals(base.host, ignoreCase = true) == true &&
            port(url) == port(base) &&
            url.rawPath == "/arengo/" &&
            url.rawQuery?.split('&') == listOf("connect=$code")
    }

    // `URI.getPort()` is -1 for a scheme's default port, so the effective port must be spelt out.
    private fun port(uri: URI): Int = when {
        uri.port != -1 -> uri.port
        "https".equals(uri.scheme, ignoreCase = true) -> 443
        "http".equals(uri.scheme, ignoreCase = true) -> 80
        else -> -1
    }
}
