package com.obdalia.arengo.account

import org.json.JSONObject

// One HTTP call, seen as plain data rather than as a socket: a method, a path, what to
// authenticate with, and an optional JSON body and If-Match, in; a status and a parsed
// JSON body, out.
interface Remote {
    // The trailing parameters default to null, so a body-less call keeps the single
    // signature.
    fun request(
        origin: String,
        method: String,
        path: String,
        token: String? = null,
        accountId: String? = null,
        body: JSONObject? = null,
        ifMatch: String? = null): Answer
}
