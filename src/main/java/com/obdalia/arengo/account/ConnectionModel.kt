package com.obdalia.arengo.account

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.obdalia.arengo.BuildConfig
import com.obdalia.arengo.memory.LocalMemory
import com.obdalia.arengo.memory.ProfileProblem
import com.obdalia.arengo.memory.SyncConflict
import com.obdalia.arengo.memory.SyncLink
import com.obdalia.arengo.sync.SyncEngine
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * The client side of the sign-in flow and of page sync.
 *
 * Network work runs on a single background thread; its results are posted back
 * to the main thread and applied only while the session they asked about is
 * still current, so a slow reply from an earlier sign-in cannot overwrite a
 * newer one.
 */
class ConnectionModel(
    app: Application,
    private val remote: Remote = HttpRemote(),
    private val sessions: SessionStore = SessionStore(app),
) : AndroidViewModel(app) {

    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread serves every network call, so calls run in the order they were queued. While a
     * sign-in is polling, later work such as verify or sync waits until the poll loop returns.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /** Bumped when a sign-in starts or ends, so replies from earlier attempts are discarded. */
    private val epoch = AtomicInteger(0)

    /**
     * Only read and written on the main thread, by onCleared and by the blocks that post runs, so
     * it needs no locking.
     */
    private var cleared = false
    /**
     * If opening fails with ProfileProblem or any RuntimeException, memory stays null, and so does
     * engine. Every sync entry point then returns early.
     */
    private val memory: LocalMemory? = try {
        LocalMemory.open(app)
    } catch (e: ProfileProblem) {
        // Without local memory, pages cannot sync.
        null
    } catch (e: RuntimeException) {
        null
    }
    private val engine: SyncEngine? = memory?.let { SyncEngine(it, remote) }

    /** Whether local memory could be opened, so pages can sync at all. */
    val syncAvailable: Boolean get() = engine != null

    var connection: Connection by mutableStateOf(Connection.LocalOnly)
        private set

    /** A message from the last action; cleared by the next one that starts. */
    var message: String? by mutableStateOf(null)
        private set

    var busy by mutableStateOf(false)
        private set

    var link by mutableStateOf<SyncLink?>(null)
        private set

    var conflicts by mutableStateOf<List<SyncConflict>>(emptyList())
        private set

    var folders by mutableStateOf<List<SyncEngine.FolderChoice>?>(null)
        private set

    var localPages by mutableIntStateOf(0)
        private set

    var lastReport by mutableStateOf<String?>(null)
        private set

    /**
     * Bumped whenever local pages may have changed underneath the editor, which
     * is how it knows to take a fresh page list.
     */
    var generation by mutableIntStateOf(0)
        private set

    var useLocalPreview by mutableStateOf(false)
        private set

    private var session: ClientSession? = sessions.load()

    init {
        readLocal()
        session?.let { restored ->
            // A stored session may have been revoked meanwhile: show "Checking"
            // and prove it before showing it as connected.
            connection = Connection.Checking
            verify(restored, epoch.get())
        }
    }

    /** The workspace this tablet talks to: the default one before it has a session. */
    val origin: String get() = session?.origin ?: if (useLocalPreview) BuildConfig.LOCAL_PREVIEW_ORIGIN else BuildConfig.ORIGIN

    // --- sign-in ---

    /**
     * Begin a sign-in: ask the workspace for a code, show the approval page and
     * poll for the result in the background.
     *
     * The approval address is checked against the workspace that was asked
     * before it is shown.
     */
    fun signIn() {
        if (session != null || busy) return
        val attempt = epoch.incrementAndGet()
        // Read once on the main thread, so the request, the URL check and the polling all use the
        // same workspace even if the session changes later.
        val origin = origin
        connection = Connection.Starting
        message = null
        worker.execute {
            val answer = try {
                remote.request(
                    origin, "POST", ClientRoutes.LOGIN_START,
                    body = ClientRoutes.startBody(),
                )
            } catch (_: IOException) {
                failLogin(attempt, SyncEngine.UNREACHABLE)
                return@execute
            }
            val body = answer.json
            if (answer.status != 201 || body == null) {
                failLogin(attempt, answer.error ?: "The workspace did not start a sign-in.")
                return@execute
            }
            val code = body.optString("code")
            val secret = body.optString("secret")
            val approveUrl = body.optString("approveUrl")
            val expires = body.optString("expiresAt")
            // Out-of-range intervals are clamped: 0 becomes 1 second, 300 becomes 60. A missing
            // value means 3 seconds.
            val pollSeconds = body.optInt("pollSeconds", 3).coerceIn(1, 60)
            if (!ClientRoutes.CODE.matches(code) || secret.isEmpty()) {
                failLogin(attempt, "The workspace answered with an unexpected sign-in. Nothing was opened.")
                return@execute
            }
            // The approval page must belong to the workspace that was asked and
            // carry the code it issued.
            if (!ClientRoutes.isApprovalUrl(origin, approveUrl, code)) {
                failLogin(attempt, "The workspace answered with an unexpected sign-in. Nothing was opened.")
                return@execute
            }
            post {
                // The attempt may have been cancelled while the request was running. Checking on
                // the main thread keeps a stale code from replacing the current state.
                if (epoch.get() != attempt) return@post
                connection = Connection.Approving(code, approveUrl, expires)
            }
            // Runs on the worker thread and holds it until the attempt ends.
            poll(attempt, origin, code, secret, expires, pollSeconds)
        }
    }

    private fun failLogin(attempt: Int, reason: String) {
        post {
            if (epoch.get() != attempt) return@post
            connection = Connection.LocalOnly
            message = reason
        }
    }

    /**
     * Poll until the sign-in is approved, refused or expired, or the attempt is
     * abandoned. An approved session is handed to the main thread to be stored.
     */
    private fun poll(attempt: Int, origin: String, code: String, secret: String, expires: String, pollSeconds: Int) {
        // An unreadable expiry still bounds the loop: ten minutes (600 seconds) from the first
        // poll.
        val expiry = try { Instant.parse(expires) } catch (_: Exception) { Instant.now().plusSeconds(600) }
        while (epoch.get() == attempt) {
            // shutdownNow in onCleared interrupts the sleep. The loop then ends without posting
            // anything.
            try { Thread.sleep(pollSeconds * 1000L) } catch (_: InterruptedException) { return }
            // A cancel during the sleep bumps epoch. Checking again here avoids one more token
            // request for an abandoned attempt.
            if (epoch.get() != attempt) return
            if (Instant.now().isAfter(expiry)) {
                failLogin(attempt, "The code expired before it was approved. Start again when you are ready.")
                return
            }
            val answer = try {
                remote.request(
                    origin, "POST", ClientRoutes.LOGIN_TOKEN,
                    body = JSONObject().put("code", code).put("secret", secret),
                )
            } catch (_: IOException) {
                // A dropped connection is not a refusal: keep asking and let the
                // expiry time decide.
                continue
            }
            val body = answer.json
            when (answer.status) {
                200 -> {
                    // A missing body gives an empty token, which goes through the same TOKEN check
                    // as any other.
                    val token = body?.optString("token") ?: ""
                    val client = body?.optJSONObject("session")
                    if (!ClientRoutes.TOKEN.matches(token)) {
                        failLogin(attempt, "The workspace answered with an unusable session.")
                        return
                    }
                    // The last three fields start as null. verify fills the account details
                    // through withAccount once the backend answers.
                    val complete = ClientSession(
                        origin,
                        token,
                        body?.optString("expiresAt") ?: "",
                        client?.optString("id") ?: "",
                        client?.optString("label") ?: "",
                        null,
                        null,
                        null,
                    )
                    post store@{
                        if (epoch.get() != attempt || session != null) {
                            // The sign-in was cancelled or superseded: nothing will
                            // use this token, so revoke it on the backend.
                            revokeLate(complete)
                            return@store
                        }
                        if (!store(complete)) {
                            // A token this tablet cannot keep is handed straight
                            // back to the backend.
                            revokeLate(complete)
                            connection = Connection.LocalOnly
                            message = "The session could not be kept on this tablet."
                            return@store
                        }
                        session = complete
                        // Do not claim a connection that has not been verified.
                        connection = Connection.Checking
                        // attempt still equals epoch here, as checked above, so this verify counts
                        // as current.
                        verify(complete, attempt)
                    }
                    return
                }
                // Both "not yet" and "too many requests" keep polling at the same interval until
                // expiry.
                202, 429 -> continue
                else -> {
                    // Denied, cancelled, expired or used: do not keep asking.
                    failLogin(attempt, answer.error ?: "The sign-in was not approved.")
                    return
                }
            }
        }
    }

    /**
     * Revoke a session that arrived after the sign-in was cancelled or
     * superseded, so it does not stay alive on the backend.
     */
    private fun revokeLate(issued: ClientSession) {
        worker.execute {
            try {
                remote.request(
                    issued.origin, "POST", ClientRoutes.LOGOUT, token = issued.token,
                )
            } catch (_: IOException) {
                // Nothing more can be done from here.
            }
        }
    }

    /** Stop waiting. Nothing is written and the pending code is left to expire. */
    fun cancelSignIn() {
        // Once a session exists, signOut is the way out. Bumping epoch makes poll stop at its next
        // check, and a token that arrives late is revoked in the store block.
        if (session != null) return
        epoch.incrementAndGet()
        connection = Connection.LocalOnly
        message = null
    }

    /** Ask the backend whether the stored session is still valid. */
    fun checkAgain() {
        val held = session ?: return
        if (busy) return
        connection = Connection.Checking
        verify(held, epoch.get())
    }

    /**
     * The token is compared rather than the object, because verify replaces session with an
     * updated copy that has the same token. Calls started before that copy was made still count as
     * current.
     */
    private fun stillCurrent(current: ClientSession, gen: Int): Boolean =
        epoch.get() == gen && session?.token == current.token

    private fun verify(current: ClientSession, gen: Int) {
        worker.execute {
            val who = SyncEngine.whoIs(remote, current)
            post {
                if (!stillCurrent(current, gen)) return@post
                when (who) {
                    is SyncEngine.Who.Person -> {
                        val updated = current.withAccount(who.id, who.email, who.workspace)
                        session = updated
                        store(updated)
                        connection = Connection.Connected(who.id, who.email, who.workspace, true)
                    }
                    SyncEngine.Who.SignedOut -> {
                        sessions.clear()
                        session = null
                        // Replies from other calls started under this session are discarded from
                        // now on.
                        epoch.incrementAndGet()
                        connection = Connection.SignedOut(
                            "This tablet is no longer signed in. The workspace stopped accepting its session; pages stay on the tablet."
                        )
                    }
                    is SyncEngine.Who.Waiting -> {
                        connection = Connection.Waiting(who.message)
                    }
                    is SyncEngine.Who.Failed -> {
                        // The backend did not answer clearly, so the stored account details are
                        // kept and the flag marks the connection as unconfirmed. Before the first
                        // successful verify these fields may be null.
                        connection = Connection.Connected(current.accountId, current.email, current.workspace, false)
                        message = who.message
                    }
                }
                readLocal()
            }
        }
    }

    fun signOut() {
        val held = session ?: return
        if (busy) return
        busy = true
        // Pending verify, sync and poll replies are discarded. busy stays true until the logout
        // request ends, which blocks other actions meanwhile.
        epoch.incrementAndGet()
        // Drop the token before anything else so no later request can carry it.
        sessions.clear()
        session = null
        worker.execute {
            try {
                remote.request(held.origin, "POST", ClientRoutes.LOGOUT, token = held.token)
            } catch (_: IOException) {
                // The local copy is already gone, which is what matters on this side.
            }
            post {
                busy = false
                // The result is LocalOnly whether or not the backend accepted the logout.
                connection = Connection.LocalOnly
                message = null
                readLocal()
            }
        }
    }

    // --- page sync ---

    fun loadFolders() {
        val held = session ?: return
        val engine = engine ?: return
        if (busy) return
        busy = true
        worker.execute {
            val listed = engine.folders(held)
            post {
                busy = false
                folders = listed
                if (listed == null) message = "The workspace folders could not be listed."
            }
        }
    }

    fun connectPages(folder: SyncEngine.FolderChoice?, newTitle: String) {
        val held = session ?: return
        val engine = engine ?: return
        // Pages can only be linked under a confirmed connection and when no link exists yet.
        if (connection !is Connection.Connected || busy || link != null) return
        busy = true
        message = null
        val gen = epoch.get()
        worker.execute {
            val outcome = engine.connect(held, folder, newTitle)
            post {
                // busy is cleared first so that the syncNow below is not turned away by its own
                // busy check.
                busy = false
                if (!stillCurrent(held, gen)) {
                    // The engine may already have written a link even though the reply is stale,
                    // so the local state is reread.
                    readLocal()
                    return@post
                }
                when (outcome) {
                    is SyncEngine.Outcome.Done -> { readLocal(); syncNow() }
                    else -> applyOutcome(outcome)
                }
            }
        }
    }

    fun syncNow() {
        val held = session ?: return
        val engine = engine ?: return
        if (busy) return
        busy = true
        message = null
        val gen = epoch.get()
        worker.execute {
            val outcome = engine.run(held)
            post { finish(held, gen, outcome) }
        }
    }

    fun resolve(conflictId: String, keepMine: Boolean) {
        val held = session ?: return
        val engine = engine ?: return
        if (busy) return
        busy = true
        message = null
        val gen = epoch.get()
        worker.execute {
            val outcome = engine.resolve(held, conflictId, keepMine)
            post { finish(held, gen, outcome) }
        }
    }

    /**
     * Apply the outcome of a call that was started while [current] was signed in.
     * If that session is no longer current, only the local state is reread.
     */
    private fun finish(current: ClientSession, gen: Int, outcome: SyncEngine.Outcome) {
        // Cleared before the currency check, so a stale reply still frees the controls.
        busy = false
        if (!stillCurrent(current, gen)) {
            readLocal()
            // Pages on disk may have changed; let the editor reload them.
            generation++
            return
        }
        applyOutcome(outcome)
    }

    /** Remove the pairing of local pages with the workspace. */
    fun disconnectPages() {
        // Runs on the calling thread, not the worker. It needs only memory, not a session.
        val memory = memory ?: return
        if (busy) return
        memory.sync.disconnect()
        // Cleared so that readLocal takes the link's stored result again.
        lastReport = null
        folders = null
        readLocal()
        generation++
    }

    private fun applyOutcome(outcome: SyncEngine.Outcome) {
        when (outcome) {
            is SyncEngine.Outcome.Done -> {
                lastReport = outcome.report.summary()
                // Only the first failure becomes the message. The summary covers the whole report.
                if (outcome.report.failures.isNotEmpty()) message = outcome.report.failures.first()
            }
            SyncEngine.Outcome.SignedOut -> {
                // The session was refused: this is not an engine fault or a
                // broken link, so say so plainly.
                sessions.clear()
                session = null
                epoch.incrementAndGet()
                connection = Connection.SignedOut(
                    "This tablet is no longer signed in. Pages stay on the tablet; sign in again to sync them."
                )
            }
            is SyncEngine.Outcome.Waiting -> {
                connection = Connection.Waiting(outcome.message)
            }
            is SyncEngine.Outcome.Refused -> message = outcome.message
            is SyncEngine.Outcome.Unreachable -> message = outcome.message
        }
        readLocal()
        // Anything the editor read from disk may now be stale; let it ask again.
        generation++
    }

    // --- state ---

    private fun readLocal() {
        val memory = memory ?: return
        link = memory.sync.link()
        conflicts = memory.sync.conflicts()
        localPages = memory.list().size
        // A report from this run is not replaced by the older one stored on the link.
        if (lastReport == null) lastReport = link?.lastResult
    }

    /** Put the session on disk, and report whether it made it. */
    private fun store(value: ClientSession): Boolean = try {
        sessions.save(value)
        true
    } catch (_: IOException) {
        false
    }

    private fun post(block: () -> Unit) {
        // cleared is checked when the block runs, not when it is posted, so blocks already queued
        // are dropped after onCleared.
        main.post { if (!cleared) block() }
    }

    override fun onCleared() {
        cleared = true
        epoch.incrementAndGet()
        // Interrupts a running poll and drops queued tasks, including any revokeLate that has not
        // started yet.
        worker.shutdownNow()
        super.onCleared()
    }

    fun chooseLocalPreview(value: Boolean) {
        useLocalPreview = value
    }

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Needs APPLICATION_KEY in the extras; checkNotNull throws IllegalStateException
                // without it. remote and sessions take their default values.
                val app = checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                return ConnectionModel(app) as T
            }
        }
    }
}
