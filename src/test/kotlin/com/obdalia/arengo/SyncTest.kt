/*
 * Drives the whole app through Compose against a local Workspace server for one member, checking
 * page sync through the screens a user sees. Each test seeds LocalMemory directly, changes the
 * server through WorkspaceSide, acts through App, and then compares the pages on both sides and
 * the text the app shows. Sync runs in the background, so the helpers wait on connection.busy for
 * up to 15 seconds before anything is read.
 */
package com.obdalia.arengo

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obdalia.arengo.App.Companion.text
import com.obdalia.arengo.memory.ConflictKind
import com.obdalia.arengo.memory.LocalMemory
import com.obdalia.arengo.memory.PageEdit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Workspace

/** The pages sync jobs, from the app's start, against the workspace stand-in. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private var workspace = Workspace(email = "ada@workspace.test").start()
    private val store by lazy { LocalMemory.open(ApplicationProvider.getApplicationContext()) }

    @After
    fun stop() = workspace.stop()

    /**
     * Waits until no sync is running. A run still busy after 15 seconds fails the wait.
     */
    private fun App.idleSync() = rule.waitUntil(15_000) { !connection.busy }

    private fun App.syncNow() {
        click(text(R.string.sync_now))
        idleSync()
    }

    /** Signs in and connects the pages to a new workspace folder named [name]; the first sync runs. */
    private fun App.connectToNewFolder(name: String): String {
        signIn("ada@workspace.test")
        click(text(R.string.connect_pages))
        // A fresh server has no folders, so this empty-list text shows the picker has loaded
        // before the name is typed.
        waitFor(text(R.string.connect_pages_no_folders))
        field(0).performTextReplacement(name)
        click(text(R.string.connect_and_sync))
        // busy alone can be false before the first run has started. Requiring lastSyncAt as well
        // holds the wait until that run has ended.
        rule.waitUntil(15_000) { connection.link?.lastSyncAt != null && !connection.busy }
        return connection.link!!.remoteRoot
    }

    private fun editHere(title: String, body: String) {
        val page = store.open(store.list().first { it.title == title }.id)!!
        // Saves with the page's current revisions, as an edit in the app would, so the page counts
        // as changed here.
        store.save(PageEdit(page.id, title, body, page.pageRevision, page.paragraphId, page.paragraphRevision))
    }

    private fun removeHere(title: String) {
        val page = store.open(store.list().first { it.title == title }.id)!!
        store.remove(page.id, page.pageRevision)
    }

    private fun here(): Map<String, String> = store.list().associate { it.title to store.open(it.id)!!.body }

    @Test
    fun connectPagesToAPickedFolderRunsTheFirstSync() {
        store.importPage("Tablet page", "written here")
        val app = App(rule)
        app.signIn("ada@workspace.test")
        val web = WorkspaceSide(workspace.origin, app.token())
        val notes = web.folder("Notes")
        web.folder("Other")
        app.click(text(R.string.connect_pages))
        app.waitFor("Other")
        app.click("Notes")
        app.click(text(R.string.connect_and_sync))
        rule.waitUntil(15_000) { app.connection.link?.lastSyncAt != null && !app.connection.busy }
        assertTrue(app.shows(text(R.string.pages_linked, "Notes", "ada@workspace.test")))
        assertTrue(app.shows("1 uploaded."))
        assertEquals(mapOf("Tablet page" to "written here"), web.pages(notes))
    }

    @Test
    fun syncNowCarriesChangesBothWays() {
        listOf("Here", "Doomed here", "Doomed there", "Edited there").forEach { store.importPage(it, "first") }
        val app = App(rule)
        val folder = app.connectToNewFolder("Tablet")
        val web = WorkspaceSide(workspace.origin, app.token())
        assertEquals(4, web.pages(folder).size)

        // Each of the five changes maps to one count. There is downloaded, Here is sent, Edited
        // there is received, Doomed here is removed from the workspace and Doomed there is removed
        // here. Nothing is uploaded, so that part is left out of the summary.
        editHere("Here", "edited here")
        removeHere("Doomed here")
        web.page(folder, "There", "made there")
        web.remove(web.ids(folder).getValue("Doomed there"))
        web.setText(web.ids(folder).getValue("Edited there"), "edited there")
        app.syncNow()

        assertTrue(app.shows("1 downloaded, 1 sent, 1 received, 1 removed from the workspace, 1 removed here."))
        assertTrue(app.shows("Last sync"))
        val expected = mapOf("Here" to "edited here", "Edited there" to "edited there", "There" to "made there")
        assertEquals(expected, web.pages(folder))
        assertEquals(expected, here())
        app.open(R.string.memory)
        assertTrue(app.shows("made there"))
    }

    @Test
    fun conflictsAreListedAndDecidedEitherWay() {
        val names = listOf("Both 1", "Both 2", "Gone there 1", "Gone there 2", "Gone here 1", "Gone here 2")
        names.forEach { store.importPage(it, "first") }
        val app = App(rule)
        val folder = app.connectToNewFolder("Tablet")
        val web = WorkspaceSide(workspace.origin, app.token())
        val ids = web.ids(folder)
        // Editing on both sides gives ChangedBoth. An edit here against a removal there gives
        // removed-on-workspace. A removal here against an edit there gives removed-here. There are
        // two pages of each kind.
        listOf("Both 1", "Both 2").forEach { editHere(it, "tablet"); web.setText(ids.getValue(it), "web") }
        listOf("Gone there 1", "Gone there 2").forEach { editHere(it, "tablet"); web.remove(ids.getValue(it)) }
        listOf("Gone here 1", "Gone here 2").forEach { removeHere(it); web.setText(ids.getValue(it), "web") }
        app.syncNow()

        assertTrue(app.shows(text(R.string.conflicts_title, 6)))
        rule.onAllNodesWithText(text(R.string.conflict_changed_both)).assertCountEquals(2)
        rule.onAllNodesWithText(text(R.string.conflict_removed_on_workspace)).assertCountEquals(2)
        rule.onAllNodesWithText(text(R.string.conflict_removed_here)).assertCountEquals(2)
        assertTrue(app.shows(text(R.string.conflict_workspace_version, "Both 1 · web")))

        // Captured before resolving, since the test asserts the list is empty afterwards.
        val byTitle = app.connection.conflicts.associateBy { it.title }
        // Even indexes keep the tablet side and odd ones the workspace side. So Both 1 keeps
        // tablet, Both 2 takes web, Gone there 1 survives with tablet and Gone there 2 stays
        // removed. Gone here 1 stays removed and Gone here 2 returns with web.
        names.forEachIndexed { index, title ->
            app.connection.resolve(byTitle.getValue(title).id, keepMine = index % 2 == 0)
            app.idleSync()
        }
        assertTrue(app.connection.conflicts.isEmpty())
        val kept = mapOf("Both 1" to "tablet", "Both 2" to "web", "Gone there 1" to "tablet", "Gone here 2" to "web")
        assertEquals(kept, web.pages(folder))
        assertEquals(kept, here())
        // Fails if ConflictKind has a kind that none of the six pages produced.
        assertEquals(ConflictKind.entries.toSet(), byTitle.values.map { it.kind }.toSet())
    }

    @Test
    fun disconnectAsksThenKeepsThePagesHere() {
        store.importPage("Kept", "first")
        val app = App(rule)
        val folder = app.connectToNewFolder("Tablet")
        val web = WorkspaceSide(workspace.origin, app.token())
        editHere("Kept", "tablet")
        web.setText(web.ids(folder).getValue("Kept"), "web")
        app.syncNow()
        // Editing on both sides leaves one open conflict, which disconnecting must also drop.
        assertEquals(1, app.connection.conflicts.size)

        app.click(text(R.string.disconnect))
        app.click(text(R.string.cancel))
        assertTrue(app.connection.link != null)
        app.click(text(R.string.disconnect))
        assertTrue(app.shows(text(R.string.disconnect_body)))
        // Two nodes now read disconnect; index 1 is taken as the dialog's confirming one.
        rule.onAllNodesWithText(text(R.string.disconnect))[1].performClick()
        assertNull(app.connection.link)
        assertTrue(store.sync.map().isEmpty())
        assertTrue(store.sync.conflicts().isEmpty())
        // The page keeps its local text tablet; disconnecting does not pull in the web side of the
        // open conflict.
        assertEquals(mapOf("Kept" to "tablet"), here())
        assertTrue(app.shows(text(R.string.pages_local_only, 1)))
    }

    @Test
    fun anotherAccountIsNotOfferedSync() {
        val app = App(rule)
        app.connectToNewFolder("Tablet")
        workspace.stop()
        // The new server has a new member id and no tokens. After the restart the app is signed
        // out, and its stored link belongs to another account.
        workspace = Workspace(email = "bob@workspace.test").start()
        app.restart()
        app.open(R.string.connect)
        app.waitFor(text(R.string.connect_signed_out))
        app.signIn("bob@workspace.test")
        assertTrue(app.shows(text(R.string.pages_other_account)))
        assertFalse(app.shows(text(R.string.sync_now)))
        app.open(R.string.memory)
        assertTrue(app.shows(text(R.string.banner_linked_other_account, "Tablet")))
    }
}
