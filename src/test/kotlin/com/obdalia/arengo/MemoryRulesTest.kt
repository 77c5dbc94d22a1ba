/*
 * Unit tests for the store under the Memory screen, on the Robolectric application's files
 * directory. Most cases go through edit, which builds a PageEdit from a PageRecord's revisions. An
 * edit built from an older record therefore carries old revisions and must meet a conflict. Other
 * cases cover removal, the newest-first list and its excerpts, the profile's account id, OrderKey,
 * and how MemoryModel.flush refuses.
 */
package com.obdalia.arengo

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obdalia.arengo.memory.LocalMemory
import com.obdalia.arengo.memory.OrderKey
import com.obdalia.arengo.memory.PageEdit
import com.obdalia.arengo.memory.PageRecord
import com.obdalia.arengo.memory.ProfileProblem
import com.obdalia.arengo.memory.RemoveResult
import com.obdalia.arengo.memory.SaveResult
import com.obdalia.arengo.ui.Hold
import com.obdalia.arengo.ui.MemoryModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the Memory jobs rest on: LocalMemory's saves, removals, list and profile; OrderKey; flush. */
@RunWith(AndroidJUnit4::class)
class MemoryRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the store and its profile are opened the first time a test touches it.
     */
    private val memory by lazy { LocalMemory.open(app) }

    private fun edit(page: PageRecord, title: String = page.title, body: String = page.body) =
        PageEdit(page.id, title, body, page.pageRevision, page.paragraphId, page.paragraphRevision)

    @Test
    fun saveRefusesBadInputAndStaleOrMissingPages() {
        val page = memory.create()
        assertTrue(memory.save(edit(page, title = " ")) is SaveResult.Invalid)
        assertTrue(memory.save(edit(page, title = "x".repeat(301))) is SaveResult.Invalid)
        assertTrue(memory.save(edit(page, title = "x".repeat(300))) is SaveResult.Saved)
        // Each é is two bytes in UTF-8, so BODY_LIMIT / 2 + 1 of them stay under BODY_LIMIT
        // characters yet pass BODY_LIMIT bytes; the test expects that to be refused.
        assertTrue(memory.save(edit(memory.open(page.id)!!, body = "é".repeat(LocalMemory.BODY_LIMIT / 2 + 1))) is SaveResult.Invalid)

        val saved = (memory.save(edit(memory.open(page.id)!!, body = "new")) as SaveResult.Saved).page
        // page still holds the revisions from before the body save, so this save is refused and
        // the conflict reports the stored page.
        val stale = memory.save(edit(page, title = "Mine"))
        assertEquals(saved, (stale as SaveResult.Conflict).page)

        // Saving with no change returns a page equal to the stored one, revisions included.
        assertEquals(saved, (memory.save(edit(saved)) as SaveResult.Saved).page)
        // Missing is one shared object, hence assertSame.
        assertSame(SaveResult.Missing, memory.save(edit(saved).copy(id = "nope")))
        memory.remove(saved.id, saved.pageRevision)
        assertSame(SaveResult.Missing, memory.save(edit(saved, body = "late")))
    }

    @Test
    fun removeIsGuardedAndTakesTheTextWithThePage() {
        val page = memory.create()
        val renamed = (memory.save(edit(page, title = "Renamed")) as SaveResult.Saved).page
        // page holds the revision from before the rename, so removing with it is refused.
        assertEquals(RemoveResult.Conflict, memory.remove(page.id, page.pageRevision))
        assertEquals(RemoveResult.Removed, memory.remove(renamed.id, renamed.pageRevision))
        assertEquals(RemoveResult.Missing, memory.remove(renamed.id, renamed.pageRevision))
        assertEquals(RemoveResult.Missing, memory.remove("nope", "x"))
        // The page's paragraphs stay in the snapshot, each marked deleted.
        assertTrue(memory.snapshot().filter { it.parentId == page.id }.all { it.deleted })
        assertTrue(memory.list().isEmpty())
    }

    @Test
    fun listIsNewestFirstWithAShortExcerpt() {
        memory.importPage("Old", "\n   \n  first line  \nsecond")
        // The pause keeps the two pages' times apart, so newest-first has only one answer.
        Thread.sleep(5)
        memory.importPage("New", "a".repeat(100))
        val list = memory.list()
        assertEquals(listOf("New", "Old"), list.map { it.title })
        // 100 letters become 79 and an ellipsis; for the other page the blank lines are skipped
        // and the first line is trimmed.
        assertEquals("a".repeat(79) + "…", list[0].excerpt)
        assertEquals("first line", list[1].excerpt)
    }

    @Test
    fun profileIsCreatedOnceAndAnotherKindIsRefused() {
        val first = memory.accountId
        assertTrue(Regex("^local_[0-9a-f]{32}$").matches(first))
        // A second open gives the same id, so the profile is created only once.
        assertEquals(first, LocalMemory.open(app).accountId)

        val profile = File(app.filesDir, "memory/profile.json")
        profile.writeText("not json")
        try {
            // An unreadable profile makes open throw ProfileProblem and leaves the file as it was.
            LocalMemory.open(app)
            throw AssertionError("opened")
        } catch (expected: ProfileProblem) {
            assertEquals("not json", profile.readText())
        }
    }

    @Test
    fun orderKeysSortAfterTheKeyTheyFollow() {
        val keys = generateSequence("") { OrderKey.appendAfter(it) }.take(5).toList()
        // Five keys, each appended after the last from an empty start, already sort in order.
        assertEquals(keys, keys.sorted())
        assertEquals("a01i", OrderKey.appendAfter("a0"))
    }

    @Test
    fun flushRefusesWhileOnHoldOrAfterAnInvalidSave() {
        val model = MemoryModel(app)
        model.create()
        model.editTitle(" ")
        // A blank title makes flush refuse, and it keeps refusing until the title is valid.
        assertFalse(model.flush())
        assertFalse(model.flush())
        model.editTitle("Fine")
        assertTrue(model.flush())

        val open = model.open!!
        // A save straight to the store moves the open page's revision, so the model's next save
        // conflicts and puts the editor on Hold.Conflict; flush keeps returning false while that
        // hold lasts.
        memory.save(edit(open, body = "underneath"))
        model.editBody("mine")
        assertFalse(model.flush())
        assertEquals(Hold.Conflict, model.hold)
        assertFalse(model.flush())
    }
}
