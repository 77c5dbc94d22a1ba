/*
 * Reads and changes the server's records directly over HTTP with the member's token, so tests can
 * act as the workspace's own pages would while the app syncs. Every request goes through call,
 * which throws IllegalStateException on any answer that is not ok.
 */
package com.obdalia.arengo

import com.obdalia.arengo.account.ClientRoutes
import com.obdalia.arengo.account.HttpRemote
import org.json.JSONArray
import org.json.JSONObject

/** The workspace as its own web pages change it: the records API, with the member's [token]. */
class WorkspaceSide(private val origin: String, private val token: String) {
    private val remote = HttpRemote()

    private fun call(method: String, path: String, body: JSONObject? = null, ifMatch: String? = null): JSONObject {
        val answer = remote.request(origin, method, ClientRoutes.MEMORY + path, token, null, body, ifMatch)
        check(answer.ok) { "$method $path answered ${answer.status}" }
        return answer.json!!
    }

    fun folder(title: String): String = call("POST", "/records", JSONObject().put("type", "folder").put("title", title)).getString("id")

    fun page(folder: String, title: String, body: String): String = call(
        "POST", "/records",
        JSONObject().put("type", "page").put("title", title).put("parentId", folder)
            .put("children", JSONArray().put(JSONObject().put("type", "paragraph").put("body", body))),
    ).getString("id")

    fun read(id: String): JSONObject = call("GET", "/records/$id")

    private fun listed(folder: String): List<JSONObject> {
        // A single listing of up to 200 pages directly under folder; trashed records are not
        // listed.
        val records = call("GET", "/records?scope=$folder&type=page&limit=200").getJSONArray("records")
        return (0 until records.length()).map(records::getJSONObject)
    }

    /** The live pages of [folder], each as title to text. */
    fun pages(folder: String): Map<String, String> = listed(folder).associate {
        // The text is the body of the first child only, so each page is read as holding one
        // paragraph.
        it.getString("title") to it.getJSONArray("children").getJSONObject(0).getString("body")
    }

    /** The live pages of [folder], each as title to id. */
    fun ids(folder: String): Map<String, String> = listed(folder).associate { it.getString("title") to it.getString("id") }

    fun setText(pageId: String, body: String) {
        val paragraph = read(pageId).getJSONArray("children").getJSONObject(0)
        // Sends the paragraph's revision as If-Match. A change between the read and this write
        // makes the server answer 412, and call then throws.
        call("PUT", "/records/${paragraph.getString("id")}", JSONObject().put("body", body), paragraph.getString("revision"))
    }

    fun remove(pageId: String) {
        call("DELETE", "/records/$pageId", ifMatch = read(pageId).getString("revision"))
    }
}
