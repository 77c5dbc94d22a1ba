/*
 * UI tests of the Memory screen, each starting the app through App, which is why the compose rule
 * starts empty. A second LocalMemory on the same files writes as a sync would, making pages
 * appear, change or vanish under the open editor. Typing is followed by idle(700), which moves
 * Robolectric's main looper on far enough for the autosave to run before the store is checked.
 * Later steps read the store and the model directly, so a test can tell a shown draft from what
 * was saved.
 */
package com.obdalia.arengo

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obdalia.arengo.App.Companion.text
import com.obdalia.arengo.memory.LocalMemory
import com.obdalia.arengo.memory.PageEdit
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Memory jobs, from the app's start, on pages the tests make. */
@RunWith(AndroidJUnit4::class)
class MemoryTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Another writer on the same store, as a sync is. */
    private val store by lazy { LocalMemory.open(ApplicationProvider.getApplicationContext()) }

    /**
     * Saves under SYNC_ACTOR with the page's current revisions, so the save succeeds and the
     * revisions the editor holds become old.
     */
    private fun writeUnderneath(id: String, body: String) {
        val page = store.open(id)!!
        store.save(PageEdit(id, page.title, body, page.pageRevision, page.paragraphId, page.paragraphRevision), LocalMemory.SYNC_ACTOR)
    }

    /** A new page titled [title], saved by the editor, left open. */
    private fun App.newPage(title: String, body: String): String {
        click(text(R.string.new_page))
        field(0).performTextReplacement(title)
        field(1).performTextReplacement(body)
        idle(700)
        return memory.open!!.id
    }

    @Test
    fun listShowsEmptyStateThenPagesNewestFirst() {
        val app = App(rule)
        assertTrue(app.shows(text(R.string.no_pages)))
        assertTrue(app.shows(text(R.string.no_pages_detail)))
        // Pages written straight to the store show only after a restart, when the new models read
        // the list.
        store.importPage("Older", "first line\nsecond")
        Thread.sleep(5)
        store.importPage("Newer", "")
        app.restart()
        // Gives a node's top edge within the root, so a smaller value means higher on screen.
        fun top(title: String) = rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Newer") < top("Older"))
        assertTrue(app.shows("first line"))
        // The row shows today's date as day and short month, and the page with an empty body shows
        // the empty_page text in place of an excerpt.
        assertTrue(app.shows(DateTimeFormatter.ofPattern("d MMM").format(LocalDate.now())))
        assertTrue(app.shows(text(R.string.empty_page)))
    }

    @Test
    fun newPageOpensUntitled() {
        val app = App(rule)
        // A new page is stored at once under the title Untitled, before any typing.
        app.click(text(R.string.new_page))
        app.field(0).assertTextContains("Untitled")
        assertEquals("Untitled", app.memory.open?.title)
    }

    @Test
    fun editAutosavesAfterTypingStopsAndSurvivesARestart() {
        val app = App(rule)
        app.click(text(R.string.new_page))
        app.field(0).performTextReplacement("Groceries")
        app.field(1).performTextInput("Milk and bread")
        // Before the wait, the screen says not saved and the store still holds the untitled page.
        assertTrue(app.shows(text(R.string.not_saved)))
        assertTrue(store.list().single().title == "Untitled")
        app.idle(700)
        assertTrue(app.shows(text(R.string.saved_here)))
        app.click(text(R.string.back))
        assertTrue(app.shows("Groceries"))
        assertTrue(app.shows("Milk and bread"))

        app.restart()
        assertTrue(app.shows("Groceries"))
        rule.onNodeWithText("Groceries").performClick()
        // A blank title after a restart shows the error while the draft keeps the spaces; flush
        // refuses and the stored title stays.
        app.field(0).performTextReplacement("  ")
        app.idle(700)
        assertTrue(app.shows("Give the page a title of up to 300 characters."))
        assertEquals("  ", app.memory.title)
        assertFalse(app.memory.flush())
        assertEquals("Groceries", store.list().single().title)
    }

    @Test
    fun openingAnotherPageSavesTheDraftAndBackShowsTheList() {
        val app = App(rule)
        val first = app.newPage("First", "one")
        app.click(text(R.string.back))
        app.newPage("Second", "two")
        app.field(1).performTextReplacement("two, edited")
        // Going back with no wait still stores the edit, as the excerpt check after opening First
        // shows.
        app.click(text(R.string.back))
        app.click("First")
        assertEquals(first, app.memory.open?.id)
        assertEquals("two, edited", store.list().first { it.title == "Second" }.excerpt)
        app.click(text(R.string.back))
        assertNull(app.memory.open)
        assertTrue(app.shows("Second"))
    }

    /**
     * At 1280dp the pane beside the column is well over 600dp, so the list and editor share the
     * screen: the title shows in both, and no back button is drawn.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun wideScreenShowsListAndEditorSideBySide() {
        val app = App(rule)
        assertTrue(app.shows(text(R.string.choose_page)))
        app.newPage("Side", "by side")
        rule.onAllNodesWithText("Side").assertCountEquals(2)
        rule.onAllNodesWithText(text(R.string.back)).assertCountEquals(0)
    }

    @Test
    fun removeAsksFirst() {
        val app = App(rule)
        app.newPage("Doomed", "")
        app.click(text(R.string.remove))
        app.click(text(R.string.cancel))
        assertEquals("Doomed", store.list().single().title)
        app.click(text(R.string.remove))
        assertTrue(app.shows(text(R.string.remove_body)))
        // The editor's remove button shares the label, so index 1 is the dialog's confirm.
        rule.onAllNodesWithText(text(R.string.remove))[1].performClick()
        assertTrue(store.list().isEmpty())
        assertTrue(app.shows(text(R.string.no_pages)))
    }

    @Test
    fun pageChangedUnderneathHoldsTheEditor() {
        val app = App(rule)
        val id = app.newPage("Plan", "start")

        // Each round writes under the editor, types over it and waits for the conflict. Keep mine
        // stores the typing, use saved loads the other body into the editor, and keep both leaves
        // two pages with the two texts.
        writeUnderneath(id, "theirs")
        app.field(1).performTextReplacement("mine")
        app.idle(700)
        assertTrue(app.shows(text(R.string.conflict_title)))
        app.click(text(R.string.keep_mine))
        assertEquals("mine", store.open(id)!!.body)

        writeUnderneath(id, "theirs again")
        app.field(1).performTextReplacement("mine again")
        app.idle(700)
        app.click(text(R.string.use_saved))
        assertEquals("theirs again", app.memory.body)

        writeUnderneath(id, "theirs once more")
        app.field(1).performTextReplacement("a copy of mine")
        app.idle(700)
        app.click(text(R.string.keep_both))
        assertEquals(listOf("a copy of mine", "theirs once more"), store.list().map { it.excerpt }.sorted())
    }

    @Test
    fun pageRemovedUnderneathHoldsTheEditor() {
        val app = App(rule)
        val id = app.newPage("Gone", "start")
        // Removing the page under the editor makes the next save find it missing. Save as new
        // stores the typing as a fresh page, while discarding closes the editor and leaves the
        // store empty.
        store.remove(id, store.open(id)!!.pageRevision)
        app.field(1).performTextReplacement("still typing")
        app.idle(700)
        assertTrue(app.shows(text(R.string.missing_title)))
        app.click(text(R.string.save_as_new))
        assertEquals("still typing", store.list().single().excerpt)

        val copy = app.memory.open!!.id
        store.remove(copy, store.open(copy)!!.pageRevision)
        app.field(1).performTextReplacement("typing lost")
        app.idle(700)
        app.click(text(R.string.discard_typing))
        assertNull(app.memory.open)
        assertTrue(store.list().isEmpty())
    }

    @Test
    fun pagesAddedWhileInTheBackgroundShowOnReturn() {
        val app = App(rule)
        // CREATED stops the activity and RESUMED brings it back, so the shell's resume observer
        // re-reads the list.
        app.scenario.moveToState(Lifecycle.State.CREATED)
        store.importPage("Written elsewhere", "")
        app.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        assertTrue(app.shows("Written elsewhere"))
    }

    @Test
    fun unreadableProfileShowsItsMessageAndIsLeftAsItWas() {
        val root = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "memory")
        root.mkdirs()
        // Given a profile of another kind, the screen shows its message and no page controls; the
        // file is left unchanged and no database file is made.
        File(root, "profile.json").writeText("""{"kind":"hosted","id":"x"}""")
        val app = App(rule)
        assertTrue(app.shows("The profile on this tablet could not be read."))
        rule.onAllNodesWithText(text(R.string.new_page)).assertCountEquals(0)
        rule.onAllNodesWithText(text(R.string.no_pages)).assertCountEquals(0)
        assertEquals("""{"kind":"hosted","id":"x"}""", File(root, "profile.json").readText())
        assertFalse(File(root, "memory.sqlite").exists())
    }
}
