// Stand-in for the workspace server, which can't be had here: a small HTTP server on loopback that
// does the work of the routes the app calls (sign-in with a pairing code, the session check,
// logout, and the memory records API under /arengo/client/api/memory) for one member, keeping
// everything in memory while it runs. Its sign-in is plain: whoever opens the approval page may
// approve or deny the code. Start it on its own with (README):
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.WorkspaceKt
package stubs

import com.obdalia.arengo.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Workspace(
    val memberId: String = UUID.randomUUID().toString(),
    val email: String = "member@workspace.test",
    val workspaceName: String = "Workspace",
) {
    val origin: String = BuildConfig.LOCAL_PREVIEW_ORIGIN
    private val random = SecureRandom()
    private val lock = Any()
    private val pairings = HashMap<String, Pairing>()
    private val tokens = HashSet<String>()
    private val records = LinkedHashMap<String, Rec>()
    private var server: HttpServer? = null

    private class Pairing(val secret: String, val expiresAt: Instant) {
        var decision: Boolean? = null
        var used = false
    }

    private class Rec(val id: String, val type: String, var title: String, var body: String, val parentId: String?) {
        var revision: String = UUID.randomUUID().toString()
        var deletedAt: String? = null
    }

    fun start(): Workspace {
        val uri = URI(origin)
        server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0).apply {
            executor = Executors.newFixedThreadPool(4)
            createContext("/arengo/") { exchange -> serve(exchange) }
            start()
        }
        return this
    }

    fun stop() {
        server?.let { it.stop(0); (it.executor as java.util.concurrent.ExecutorService).shutdownNow() }
        server = null
    }

    private fun serve(exchange: HttpExchange) {
        val (status, answer) = try {
            synchronized(lock) { route(exchange) }
        } catch (_: JSONException) {
            400 to error("The request body is not JSON.")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (answer is String) "text/html; charset=utf-8" else "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = params(exchange.requestURI.rawQuery)
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path == "/arengo/") return approvalPage(method, query["connect"].orEmpty(), params(text))
        if (method == "POST" && path == "/arengo/client/login/start") return startPairing()
        if (method == "POST" && path == "/arengo/client/login/token") return token(JSONObject(text.ifBlank { "{}" }))
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer == null || bearer !in tokens) return 401 to error("This session is not known.")
        if (method == "POST" && path == "/arengo/client/session/logout") {
            tokens.remove(bearer)
            return 200 to JSONObject()
        }
        if (method == "GET" && path == "/arengo/client/api/session") {
            return 200 to JSONObject().put("id", memberId).put("email", email)
                .put("workspace", JSONObject().put("name", workspaceName))
        }
        val api = "/arengo/client/api/memory/records"
        val ifMatch = exchange.requestHeaders.getFirst("If-Match")?.trim('"')
        return when {
            path == api && method == "GET" -> list(query)
            path == api && method == "POST" -> create(JSONObject(text.ifBlank { "{}" }))
            path.startsWith("$api/") -> {
                val rec = records[path.removePrefix("$api/")] ?: return 404 to error("No such record.")
                when (method) {
                    "GET" -> 200 to json(rec)
                    "PUT" -> update(rec, JSONObject(text.ifBlank { "{}" }), ifMatch)
                    "DELETE" -> trash(rec, ifMatch)
                    else -> 405 to error("Method not allowed.")
                }
            }
            else -> 404 to error("No such route.")
        }
    }

    private fun startPairing(): Pair<Int, Any> {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (0 until 8).map { letters[random.nextInt(letters.length)] }.joinToString("")
            .let { it.take(4) + "-" + it.drop(4) }
        val expires = Instant.now().plusSeconds(600)
        val pairing = Pairing(hex(16), expires)
        pairings[code] = pairing
        return 201 to JSONObject().put("code", code).put("secret", pairing.secret)
            .put("approveUrl", "$origin/arengo/?connect=$code").put("expiresAt", expires.toString())
            .put("pollSeconds", 1)
    }

    private fun approvalPage(method: String, code: String, form: Map<String, String>): Pair<Int, Any> {
        val pairing = pairings[code] ?: return 404 to "<p>No such code.</p>"
        if (method == "POST" && pairing.decision == null) pairing.decision = form["decision"] == "approve"
        val state = when (pairing.decision) {
            true -> "<p>Approved. You can go back to the tablet.</p>"
            false -> "<p>Denied.</p>"
            null -> """<form method="post"><p>Let a tablet sign in with code $code?</p>
                |<button name="decision" value="approve">Approve</button>
                |<button name="decision" value="deny">Deny</button></form>""".trimMargin()
        }
        return 200 to "<!doctype html><title>$workspaceName</title>$state"
    }

    private fun token(body: JSONObject): Pair<Int, Any> {
        val pairing = pairings[body.optString("code")] ?: return 404 to error("No such code.")
        if (pairing.secret != body.optString("secret")) return 403 to error("The code does not belong to this tablet.")
        if (pairing.used) return 410 to error("This code was used already.")
        if (Instant.now().isAfter(pairing.expiresAt)) return 410 to error("The code expired.")
        return when (pairing.decision) {
            null -> 202 to JSONObject()
            false -> 403 to error("The sign-in was denied.")
            true -> {
                pairing.used = true
                val token = "arc_${hex(4)}_${hex(20)}"
                tokens += token
                200 to JSONObject().put("token", token)
                    .put("expiresAt", Instant.now().plusSeconds(30L * 24 * 3600).toString())
                    .put("session", JSONObject().put("id", UUID.randomUUID().toString()).put("label", "Tablet"))
            }
        }
    }

    private fun list(query: Map<String, String>): Pair<Int, Any> {
        val scope = query["scope"] ?: return 400 to error("A scope is needed.")
        val parent = if (scope == "home") null else scope
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val live = records.values.filter { it.parentId == parent && it.deletedAt == null && it.type == (query["type"] ?: it.type) }
        val after = query["after"]
        val from = if (after == null) 0 else live.indexOfFirst { it.id == after } + 1
        val page = live.drop(from).take(limit)
        val more = from + page.size < live.size
        return 200 to JSONObject().put("records", JSONArray(page.map(::json)))
            .put("nextCursor", if (more) page.last().id else JSONObject.NULL)
    }

    private fun create(body: JSONObject): Pair<Int, Any> {
        val type = body.optString("type")
        if (type !in setOf("folder", "page", "paragraph")) return 400 to error("Unknown record type.")
        val parentId = body.optString("parentId").ifEmpty { null }
        if (parentId != null && records[parentId]?.deletedAt != null || parentId != null && parentId !in records) {
            return 404 to error("The parent record is not there.")
        }
        if (type == "folder" && body.optString("title").isBlank()) return 400 to error("A folder needs a title.")
        if (type == "paragraph" && parentId == null) return 400 to error("A paragraph needs a parent.")
        val rec = add(type, body.optString("title"), body.optString("body"), parentId)
        val children = body.optJSONArray("children") ?: JSONArray()
        for (index in 0 until children.length()) {
            val child = children.getJSONObject(index)
            add(child.optString("type", "paragraph"), child.optString("title"), child.optString("body"), rec.id)
        }
        return 201 to json(rec)
    }

    private fun add(type: String, title: String, body: String, parentId: String?): Rec =
        Rec(UUID.randomUUID().toString(), type, title, body, parentId).also { records[it.id] = it }

    private fun update(rec: Rec, body: JSONObject, ifMatch: String?): Pair<Int, Any> {
        if (rec.deletedAt != null) return 404 to error("The record is in the trash.")
        if (ifMatch != null && ifMatch != rec.revision) return 412 to error("The record changed since.")
        if (body.has("title")) rec.title = body.getString("title")
        if (body.has("body")) rec.body = body.getString("body")
        rec.revision = UUID.randomUUID().toString()
        return 200 to json(rec)
    }

    private fun trash(rec: Rec, ifMatch: String?): Pair<Int, Any> {
        if (rec.deletedAt != null) return 404 to error("The record is in the trash.")
        if (ifMatch != null && ifMatch != rec.revision) return 412 to error("The record changed since.")
        val at = Instant.now().toString()
        (listOf(rec) + records.values.filter { it.parentId == rec.id && it.deletedAt == null }).forEach {
            it.deletedAt = at
            it.revision = UUID.randomUUID().toString()
        }
        return 200 to json(rec)
    }

    private fun json(rec: Rec): JSONObject = JSONObject().put("id", rec.id).put("type", rec.type)
        .put("title", rec.title).put("body", rec.body).put("parentId", rec.parentId ?: JSONObject.NULL)
        .put("revision", rec.revision).put("deletedAt", rec.deletedAt ?: JSONObject.NULL)
        .put("children", JSONArray(records.values.filter { it.parentId == rec.id }.map { child ->
            JSONObject().put("id", child.id).put("type", child.type).put("title", child.title).put("body", child.body)
                .put("revision", child.revision).put("deletedAt", child.deletedAt ?: JSONObject.NULL)
        }))

    private fun error(message: String) = JSONObject().put("error", message)

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.contains('=') }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}

fun main() {
    val workspace = Workspace().start()
    println("Workspace stand-in at ${workspace.origin} for ${workspace.email}")
}
