/*
 * Checks sync at four levels: the merge table in SyncDecision, the wording and totals of
 * SyncReport, the sync store in LocalMemory, and SyncEngine running over HTTP against a local
 * Workspace server. The engine tests first get a real token through the server's pairing routes.
 * They then wrap HttpRemote to fail or race chosen requests, and read what the engine left in the
 * sync store and on the server.
 */
package com.obdalia.arengo

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obdalia.arengo.account.Answer
import com.obdalia.arengo.account.ClientRoutes
import com.obdalia.arengo.account.ClientSession
import com.obdalia.arengo.account.HttpRemote
import com.obdalia.arengo.account.Remote
import com.obdalia.arengo.memory.ConflictKind
import com.obdalia.arengo.memory.LocalMemory
import com.obdalia.arengo.memory.PageEdit
import com.obdalia.arengo.memory.SyncConflict
import com.obdalia.arengo.sync.Decision
import com.obdalia.arengo.sync.PageSide
import com.obdalia.arengo.sync.SeenRevisions
import com.obdalia.arengo.sync.SyncDecision
import com.obdalia.arengo.sync.SyncEngine
import com.obdalia.arengo.sync.SyncEngine.Outcome
import com.obdalia.arengo.sync.SyncReport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Workspace

/** The rules sync rests on: the merge decision, the report, the sync store and the engine's refusals. */
@RunWith(AndroidJUnit4::class)
class SyncRulesTest {
    private val seen = SeenRevisions("p1", "t1")

    /**
     * A page as one side sees it. moved puts p2 where seen holds p1, which marks that side as
     * changed since the last sync; title and body are whatever the case passes.
     */
    private fun side(alive: Boolean = true, title: String = "T", body: String = "B", moved: Boolean = false) =
        PageSide(alive, title, body, if (moved) "p2" else "p1", "t1")

    private fun decide(local: PageSide, remote: PageSide) = SyncDecision.decide(local, remote, seen, seen)

    @Test
    fun decisionCoversEveryCase() {
        // The cases read in order. Removals come first. Next comes both sides moved, which is a
        // conflict unless the text matches. Then one side moved, which pushes or pulls only when
        // the text differs and otherwise converges. Last comes neither side moved: equal text is
        // unchanged.
        assertEquals(Decision.Unmap, decide(side(alive = false), side(alive = false)))
        assertEquals(Decision.TrashLocal, decide(side(), side(alive = false)))
        assertEquals(Decision.ConflictRemovedOnWorkspace, decide(side(moved = true), side(alive = false)))
        assertEquals(Decision.TrashRemote, decide(side(alive = false), side()))
        assertEquals(Decision.ConflictRemovedHere, decide(side(alive = false), side(moved = true)))
        assertEquals(Decision.Conflict, decide(side(body = "mine", moved = true), side(body = "theirs", moved = true)))
        assertEquals(Decision.Converge, decide(side(moved = true), side(moved = true)))
        assertEquals(Decision.Push(title = true, body = false), decide(side(title = "New", moved = true), side()))
        assertEquals(Decision.Converge, decide(side(moved = true), side()))
        assertEquals(Decision.Pull, decide(side(), side(body = "theirs", moved = true)))
        assertEquals(Decision.Converge, decide(side(), side(moved = true)))
        assertEquals(Decision.Unchanged, decide(side(), side()))
        // Neither revision moved, yet the bodies differ. The text drifted without a new revision,
        // so it is handed over as a conflict rather than overwritten.
        assertEquals(Decision.Conflict, decide(side(), side(body = "drifted")))
        // A missing paragraph revision counts as changed against seen.
        assertTrue(SyncDecision.changed(side().copy(paragraphRevision = null), seen))
    }

    @Test
    fun reportSummaryKeepsItsOrder() {
        assertEquals("Everything matched.", SyncReport().summary())
        val report = SyncReport().apply {
            createdRemote = 1; createdLocal = 2; pushed = 3; pulled = 4; trashedRemote = 5; trashedLocal = 6; conflicts = 7
            failures += "x"
        }
        assertEquals(
            "1 uploaded, 2 downloaded, 3 sent, 4 received, 5 removed from the workspace, 6 removed here, 7 to decide, 1 not synced.",
            report.summary(),
        )
        // changed is 1+2+3+4+5+6 = 21, so conflicts (7) and failures are left out of it.
        assertEquals(21, report.changed)
    }

    private val memory by lazy { LocalMemory.open(ApplicationProvider.getApplicationContext()) }

    @Test
    fun syncStoreHoldsOneLinkAndOneConflictPerPage() {
        memory.sync.connect("o", "m1", null, null, "root", "Root")
        try {
            // A second connect while a link exists must throw IllegalStateException. The
            // AssertionError is outside the catch, so a second connect that succeeds fails the
            // test.
            memory.sync.connect("o", "m1", null, null, "root", "Root")
            throw AssertionError("connected twice")
        } catch (expected: IllegalStateException) {
        }
        fun conflict(id: String) = SyncConflict(id, "page", null, ConflictKind.ChangedBoth, "T", null, null, null, null, null, "")
        // Both conflicts name the same page, so c2 replaces c1.
        memory.sync.putConflict(conflict("c1"))
        memory.sync.putConflict(conflict("c2"))
        assertEquals(listOf("c2"), memory.sync.conflicts().map { it.id })
        memory.sync.disconnect()
        assertEquals(null, memory.sync.link())
        assertTrue(memory.sync.conflicts().isEmpty())
    }

    private var workspace = Workspace().start()

    @After
    fun stop() = workspace.stop()

    /** A session the stand-in issued, got as the app gets one: start, approve, token. */
    private fun signedIn(): ClientSession {
        // Until the code is approved, the server answers the token request with 202 and no token.
        // The approval must therefore come between the two requests, or getString("token") throws.
        val remote = HttpRemote()
        val start = remote.request(workspace.origin, "POST", ClientRoutes.LOGIN_START, body = ClientRoutes.startBody()).json!!
        App.approve(start.getString("approveUrl"), "approve")
        val issued = remote.request(
            workspace.origin, "POST", ClientRoutes.LOGIN_TOKEN,
            body = JSONObject().put("code", start.getString("code")).put("secret", start.getString("secret")),
        ).json!!
        return ClientSession(workspace.origin, issued.getString("token"), "", "", "", null, null, null)
    }

    @Test
    fun engineRefusesWithoutLinkForAnotherAccountAndWhenTheFolderIsGone() {
        val session = signedIn()
        val engine = SyncEngine(memory, HttpRemote())
        assertEquals(Outcome.Refused("Pages are not connected to a workspace."), engine.run(session))

        // The server's member id is a random UUID, so "someone else" never matches the session's
        // account and the run is refused.
        memory.sync.connect(workspace.origin, "someone else", null, null, "root", "Root")
        assertEquals(Outcome.Refused(SyncEngine.OTHER_ACCOUNT), engine.run(session))
        memory.sync.disconnect()

        assertTrue(engine.connect(session, null, "Gone soon") is Outcome.Done)
        // A server error on the folder listing is refused and the run is recorded.
        val failing = object : Remote {
            val http = HttpRemote()
            // Only the page listing, whose query carries type=page, gets 500. Every other request
            // passes through, so the refusal comes from the listing step alone.
            override fun request(origin: String, method: String, path: String, token: String?, accountId: String?, body: JSONObject?, ifMatch: String?): Answer =
                if (path.contains("type=page")) Answer(500, null) else http.request(origin, method, path, token, accountId, body, ifMatch)
        }
        assertEquals(Outcome.Refused("The workspace folder could not be listed."), SyncEngine(memory, failing).run(session))
        assertEquals("1 not synced.", memory.sync.link()!!.lastResult)

        val web = WorkspaceSide(workspace.origin, session.token)
        // Trashing the linked folder on the server also trashes its direct children. The next run
        // finds its root gone and names it by title.
        web.remove(memory.sync.link()!!.remoteRoot)
        val refused = engine.run(session) as Outcome.Refused
        assertTrue(refused.message.contains("“Gone soon” is gone"))
    }

    @Test
    fun aWorkspaceEditDuringPushIsParkedAsAConflict() {
        val session = signedIn()
        val web = WorkspaceSide(workspace.origin, session.token)
        // Writes to the workspace just before each text write of the engine, as another device would.
        val racing = object : Remote {
            val http = HttpRemote()
            override fun request(origin: String, method: String, path: String, token: String?, accountId: String?, body: JSONObject?, ifMatch: String?): Answer {
                // Before each PUT that carries a body, this sends its own PUT with body raced and
                // the same If-Match. That write matches the current revision and replaces it, so
                // the engine's PUT that follows arrives with a stale revision and gets 412.
                if (method == "PUT" && body?.has("body") == true) {
                    http.request(origin, "PUT", path, token, null, JSONObject().put("body", "raced"), ifMatch)
                }
                return http.request(origin, method, path, token, accountId, body, ifMatch)
            }
        }
        memory.importPage("Raced", "first")
        val engine = SyncEngine(memory, racing)
        engine.connect(session, null, "Tablet")
        assertEquals(1, (engine.run(session) as Outcome.Done).report.createdRemote)
        val page = memory.open(memory.list().single().id)!!
        memory.save(PageEdit(page.id, page.title, "mine", page.pageRevision, page.paragraphId, page.paragraphRevision))

        // Nothing is pushed. The rejected write is parked as a ChangedBoth conflict that holds the
        // server's text, and the server keeps raced rather than mine.
        val report = (engine.run(session) as Outcome.Done).report
        assertEquals(0, report.pushed)
        val parked = memory.sync.conflicts().single()
        assertEquals(ConflictKind.ChangedBoth, parked.kind)
        assertEquals("raced", parked.remoteBody)
        assertEquals(mapOf("Raced" to "raced"), web.pages(memory.sync.link()!!.remoteRoot))
    }
}
