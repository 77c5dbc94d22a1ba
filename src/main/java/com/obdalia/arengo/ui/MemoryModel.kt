/*
 * Holds the editor state for one locally stored page and keeps it in step with LocalMemory. Typing
 * updates the title and body, marks the notice Dirty and asks for a flush on the main-thread
 * handler 700 ms later. Flush saves a PageEdit built from the open record's revisions. A save or
 * remove that finds the stored page changed or gone puts the model on hold as Conflict or Missing.
 * While on hold no flush, autosave or remove runs until keepMine, copyDraft, useSaved or
 * discardTyping resolves it. Opening, creating or closing a page flushes first and stops if that
 * flush fails.
 */
package com.obdalia.arengo.ui

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.obdalia.arengo.memory.LocalMemory
import com.obdalia.arengo.memory.PageEdit
import com.obdalia.arengo.memory.PageRecord
import com.obdalia.arengo.memory.PageSummary
import com.obdalia.arengo.memory.ProfileProblem
import com.obdalia.arengo.memory.RemoveResult
import com.obdalia.arengo.memory.SaveResult

class MemoryModel(app: Application) : AndroidViewModel(app) {
    /**
     * Both the posting and the cancelling use the same pending Runnable, so
     * removeCallbacks(pending) cancels only the autosave.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val pending = Runnable { flush() }
    var pages by mutableStateOf<List<PageSummary>>(emptyList())
        private set
    var open by mutableStateOf<PageRecord?>(null)
        private set
    var title by mutableStateOf("")
        private set
    var body by mutableStateOf("")
        private set
    var notice by mutableStateOf(EditorNotice.Saved)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var startupMessage by mutableStateOf<String?>(null)
        private set
    /**
     * While not None, edits still change title and body but nothing is saved automatically.
     */
    var hold by mutableStateOf(Hold.None)
        private set

    // The stored page held while a conflict is on hold.
    private var stored by mutableStateOf<PageRecord?>(null)

    /**
     * If opening fails, memory is null and every action that needs storage returns early;
     * startupMessage carries the ProfileProblem text when there is one.
     */
    private val memory = try {
        LocalMemory.open(getApplication())
    } catch (problem: ProfileProblem) {
        startupMessage = problem.message ?: UNOPENED
        null
    } catch (failure: RuntimeException) {
        startupMessage = UNOPENED
        null
    }

    init {
        memory?.let { pages = it.list() }
    }

    fun editTitle(value: String) {
        // With no page open, or an unchanged value, nothing happens, so an echoed value neither
        // marks the page Dirty nor restarts the timer.
        if (open == null || value == title) return
        title = value
        message = null
        // On hold the typing is kept, but the Conflict or Missing notice stays and no save is
        // scheduled.
        if (hold == Hold.None) {
            notice = EditorNotice.Dirty
            schedule()
        }
    }

    fun editBody(value: String) {
        if (open == null || value == body) return
        body = value
        message = null
        if (hold == Hold.None) {
            notice = EditorNotice.Dirty
            schedule()
        }
    }

    fun openPage(id: String) {
        val store = memory ?: return
        // A false flush leaves the current page open, so an unsaved or rejected draft is never
        // replaced; an unknown id changes nothing.
        if (!flush()) return
        store.open(id)?.let { show(it, EditorNotice.Saved) }
    }

    fun create() {
        val store = memory ?: return
        if (!flush()) return
        show(store.create(), EditorNotice.Saved)
        pages = store.list()
    }

    fun close() {
        if (!flush()) return
        open = null
        title = ""
        body = ""
        notice = EditorNotice.Saved
        message = null
    }

    fun remove() {
        val current = open ?: return
        val store = memory ?: return
        // A pending autosave is cancelled first so it cannot save into a page that is being
        // removed.
        if (hold != Hold.None) return
        handler.removeCallbacks(pending)
        // hadDraft compares the editor text with the record as last loaded; removing an edited
        // page ends in holdMissing so the typing stays visible for copyDraft.
        val hadDraft = title != current.title || body != current.body
        when (store.remove(current.id, current.pageRevision)) {
            RemoveResult.Removed -> {
                pages = store.list()
                if (hadDraft) holdMissing() else clearEditor()
            }
            RemoveResult.Conflict -> {
                // The current stored version is re-read; if it vanished in the meantime, the draft
                // is held as missing.
                val page = store.open(current.id)
                pages = store.list()
                if (page == null) holdMissing() else holdConflict(page)
            }
            RemoveResult.Missing -> {
                pages = store.list()
                holdMissing()
            }
        }
    }

    fun keepMine() {
        val store = memory ?: return
        val page = stored ?: return
        // The draft is written with the revisions of the stored page, so it counts as based on the
        // latest version; a thrown failure shows a message and leaves the hold in place.
        val saved = try {
            store.save(draftEdit(page))
        } catch (failure: RuntimeException) {
            message = UNOPENED
            return
        }
        when (saved) {
            is SaveResult.Saved -> {
                hold = Hold.None
                stored = null
                message = null
                show(saved.page, EditorNotice.Saved)
                pages = store.list()
            }
            is SaveResult.Conflict -> {
                pages = store.list()
                holdConflict(saved.page)
            }
            is SaveResult.Missing -> {
                pages = store.list()
                holdMissing()
            }
            is SaveResult.Invalid -> message = saved.message
        }
    }

    /**
     * Creates a fresh page and saves the draft into it, so typing survives when the original is in
     * conflict or missing.
     */
    fun copyDraft() {
        val store = memory ?: return
        val copy = try {
            store.create()
        } catch (failure: RuntimeException) {
            message = UNOPENED
            return
        }
        val saved = try {
            store.save(draftEdit(copy))
        } catch (failure: RuntimeException) {
            message = UNOPENED
            return
        }
        when (saved) {
            is SaveResult.Saved -> {
                hold = Hold.None
                stored = null
                message = null
                show(saved.page, EditorNotice.Saved)
                pages = store.list()
            }
            is SaveResult.Invalid -> {
                // Do not leave an abandoned blank page behind.
                store.remove(copy.id, copy.pageRevision)
                message = saved.message
                pages = store.list()
            }
            is SaveResult.Conflict -> {
                pages = store.list()
                holdConflict(saved.page)
            }
            is SaveResult.Missing -> {
                pages = store.list()
                holdMissing()
            }
        }
    }

    /**
     * Drops the draft and shows the stored version held by holdConflict.
     */
    fun useSaved() {
        val page = stored ?: return
        hold = Hold.None
        stored = null
        message = null
        show(page, EditorNotice.Saved)
    }

    fun discardTyping() {
        hold = Hold.None
        stored = null
        clearEditor()
        // orEmpty gives an empty list when storage never opened.
        pages = memory?.list().orEmpty()
    }

    /**
     * The list is always reloaded, but the open page is reloaded only when not on hold and without
     * a draft; with a draft, only a vanished page is acted on.
     */
    fun refresh() {
        val store = memory ?: return
        pages = store.list()
        val current = open ?: return
        if (hold != Hold.None) return
        val hadDraft = title != current.title || body != current.body
        val page = store.open(current.id)
        if (page == null) {
            if (hadDraft) holdMissing() else clearEditor()
            return
        }
        // Example: loaded at pageRevision 3, store now at 4, no edits, so the editor switches to
        // the newer record; with edits the draft is kept.
        if (!hadDraft && (
            page.pageRevision != current.pageRevision ||
                page.paragraphRevision != current.paragraphRevision
            )
        ) show(page, EditorNotice.Saved)
    }

    /**
     * Returns true only when nothing is left to save: no page open, unchanged text with no
     * message, or a successful save.
     */
    fun flush(): Boolean {
        handler.removeCallbacks(pending)
        val store = memory ?: return false
        if (hold != Hold.None) return false
        val current = open ?: return true
        if (title == current.title && body == current.body) {
            notice = EditorNotice.Saved
            // A message from a rejected save keeps this false until an edit clears it.
            return message == null
        }
        return when (val saved = store.save(draftEdit(current))) {
            is SaveResult.Saved -> {
                // Replacing open with the saved record means the next draftEdit carries the new
                // revisions.
                show(saved.page, EditorNotice.Saved)
                pages = store.list()
                true
            }
            is SaveResult.Conflict -> {
                pages = store.list()
                holdConflict(saved.page)
                false
            }
            is SaveResult.Missing -> {
                pages = store.list()
                holdMissing()
                false
            }
            is SaveResult.Invalid -> {
                message = saved.message
                // Dirty stays, because the text is still unsaved.
                notice = EditorNotice.Dirty
                false
            }
        }
    }

    override fun onCleared() {
        // Saves any draft and cancels the timer before the model goes away.
        flush()
        super.onCleared()
    }

    /**
     * The revisions carried are the ones this draft was based on, taken from the given record.
     */
    private fun draftEdit(page: PageRecord) = PageEdit(
        id = page.id,
        title = title,
        body = body,
        pageRevision = page.pageRevision,
        paragraphId = page.paragraphId,
        paragraphRevision = page.paragraphRevision,
    )

    private fun holdConflict(page: PageRecord) {
        // The stored record is kept for keepMine and useSaved.
        stored = page
        hold = Hold.Conflict
        notice = EditorNotice.Conflict
    }

    private fun holdMissing() {
        // With no stored record, keepMine and useSaved return early; only copyDraft or
        // discardTyping leave this hold.
        stored = null
        hold = Hold.Missing
        notice = EditorNotice.Missing
    }

    private fun clearEditor() {
        open = null
        title = ""
        body = ""
        notice = EditorNotice.Saved
        message = null
    }

    private fun schedule() {
        if (hold != Hold.None) return
        // Each call cancels the previous post, so the save runs 700 ms after the last change.
        handler.removeCallbacks(pending)
        handler.postDelayed(pending, 700)
    }

    private fun show(page: PageRecord, next: EditorNotice) {
        open = page
        title = page.title
        body = page.body
        notice = next
        message = null
    }

    companion object {
        private const val UNOPENED = "Pages on this tablet could not be opened. The profile was left as it is."

        /**
         * Builds the model from the Application in CreationExtras; checkNotNull throws if the
         * provider did not supply it.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                @Suppress("UNCHECKED_CAST")
                return MemoryModel(checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])) as T
            }
        }
    }
}
