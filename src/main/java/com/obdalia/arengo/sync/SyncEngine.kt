/*
 * Keeps the tablet's local pages in step with the pages of one workspace folder over the client
 * record API, treating each page and its single text block as a pair. connect checks the session
 * and stores the link once. run then reads that folder, passes every local page and its mapped
 * remote page to SyncDecision, and imports remote pages that have no mapping. resolve applies the
 * member's choice to one parked conflict. Before any of this, connect, run and resolve ask whoIs
 * who the session belongs to, and run and resolve refuse when the account or origin differ from
 * the link. Mapping rows pair a local id with a remote id plus the revisions last seen on each
 * side, and conflicts wait in memory.sync for the member.
 */
package com.obdalia.arengo.sync

import com.obdalia.arengo.account.Answer
import com.obdalia.arengo.account.ClientRoutes
import com.obdalia.arengo.account.ClientSession
import com.obdalia.arengo.account.Remote
import com.obdalia.arengo.memory.ConflictKind
import com.obdalia.arengo.memory.LocalMemory
import com.obdalia.arengo.memory.PageEdit
import com.obdalia.arengo.memory.RemoveResult
import com.obdalia.arengo.memory.SaveResult
import com.obdalia.arengo.memory.SyncConflict
import com.obdalia.arengo.memory.SyncMapRow
import com.obdalia.arengo.memory.SyncRow
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Two-way synchronization between the pages on this tablet and one folder in
 * the member's Arengo workspace.
 *
 * One saved workspace folder is the entire remote scope; the engine lists that
 * folder's pages.
 *
 * Offline-first: the engine works on whatever records the tablet stores. It
 * never merges conflicting text behind anyone's back: when both sides changed,
 * the pair is parked as a [SyncConflict] and the decision belongs to the member.
 */
class SyncEngine internal constructor(
    private val memory: LocalMemory,
    private val remote: Remote,
) {
    /**
     * A folder that was listed or just created. Its id is what the link stores, and its title is
     * kept for messages such as the gone-folder refusal in run.
     */
    data class FolderChoice(val id: String, val title: String)

    /** Who a session belongs to, as the workspace answers it. */
    sealed class Who {
        /**
         * whoIs only builds a Person when id is non-empty. It turns an empty email or workspace
         * name into null.
         */
        data class Person(val id: String, val email: String?, val workspace: String?) : Who()

        /** The workspace no longer accepts the session (401) — not a network problem. */
        data object SignedOut : Who()

        /**
         * Built only from a 403 whose body has a waiting key. The message is the workspace's error
         * text or a default.
         */
        data class Waiting(val message: String) : Who()

        /**
         * Covers an IOException, a 403 without waiting, any status other than 200, 401 and 403,
         * and a 200 that carries no id.
         */
        data class Failed(val message: String) : Who()
    }

    /**
     * Each of connect, run and resolve maps Who the same way: SignedOut to SignedOut, Waiting to
     * Waiting, and Failed to Unreachable. Refused carries a message meant to be shown to the
     * member.
     */
    sealed class Outcome {
        /**
         * connect returns an empty report. run and resolve fill in counters and the number of
         * conflicts still parked.
         */
        data class Done(val report: SyncReport) : Outcome()

        data class Refused(val message: String) : Outcome()

        /**
         * Carries either UNREACHABLE or the message of a Who.Failed.
         */
        data class Unreachable(val message: String) : Outcome()

        data object SignedOut : Outcome()

        data class Waiting(val message: String) : Outcome()
    }

    /**
     * Who this session belongs to. A network failure is reported as such and
     * never as a signed-out state: the session is still valid, the workspace
     * just cannot be reached right now.
     */
    fun who(session: ClientSession): Who = whoIs(remote, session)

    /**
     * The member's top-level workspace folders, at most 200. Null means the
     * list could not be read; an empty list means there are no folders yet.
     */
    fun folders(session: ClientSession): List<FolderChoice>? {
        // An IOException means the request never completed. The caller sees null, the same as for
        // a non-OK answer.
        val response = try {
            api(session, "GET", "/records?scope=home&type=folder&limit=200")
        } catch (_: IOException) {
            return null
        }
        if (!response.ok) return null
        // An OK answer without a records array reads as no folders rather than as a failure.
        val array = response.json?.optJSONArray("records") ?: return emptyList()
        val folders = mutableListOf<FolderChoice>()
        for (index in 0 until array.length()) {
            // Entries that are not objects are skipped. An entry without id or title still yields
            // a choice, because optString gives empty strings.
            val record = array.optJSONObject(index) ?: continue
            folders += FolderChoice(
                id = record.optString("id"),
                title = record.optString("title"),
            )
        }
        return folders
    }

    /**
     * First link for this account and origin. [folder] is an already listed
     * folder; leaving it null creates a new folder named [newTitle].
     */
    fun connect(session: ClientSession, folder: FolderChoice?, newTitle: String): Outcome {
        // Only one link is held, so connecting again needs a disconnect first. No network call is
        // made before this check.
        if (memory.sync.link() != null) {
            return Outcome.Refused("These pages are already connected.")
        }
        val person = when (val who = who(session)) {
            is Who.Person -> who
            is Who.SignedOut -> return Outcome.SignedOut
            is Who.Waiting -> return Outcome.Waiting(who.message)
            is Who.Failed -> return Outcome.Unreachable(who.message)
        }
        // A session bound to an account must match the person the workspace reports. A session
        // with no accountId accepts whoever answers.
        if (session.accountId != null && session.accountId != person.id) {
            return Outcome.Refused(OTHER_ACCOUNT)
        }
        // A null folder means a new one is created. Every failure inside run returns from connect
        // itself, so chosen is only assigned on success.
        val chosen = folder ?: run {
            val title = newTitle.trim()
            // The limit applies to the trimmed title, which is also the title sent. For example "
            // Notes  " is checked and created as "Notes".
            if (title.isEmpty() || title.length > LocalMemory.TITLE_LIMIT) {
                return Outcome.Refused("Name the workspace folder.")
            }
            val response = try {
                api(session, "POST", "/records", JSONObject().put("type", "folder").put("title", title))
            } catch (_: IOException) {
                return Outcome.Unreachable(UNREACHABLE)
            }
            // Only 201 counts as created; any other status, 200 included, is refused.
            if (response.status != 201) {
                return Outcome.Refused(response.error ?: "The workspace did not create the folder.")
            }
            // An answer without JSON gives an empty id, which the check below turns into a refusal
            // instead of a link to nothing.
            FolderChoice(id = response.json?.optString("id") ?: "", title = title)
        }
        if (chosen.id.isEmpty()) {
            return Outcome.Refused("The workspace folder has no id.")
        }
        // No pages move here. The link stores origin, person and folder, and the page work is left
        // to run.
        memory.sync.connect(
            session.origin,
            person.id,
            person.email,
            person.workspace,
            chosen.id,
            chosen.title,
        )
        // The empty report only signals that the link was stored.
        return Outcome.Done(SyncReport())
    }

    /** Run one sync pass. */
    fun run(session: ClientSession): Outcome {
        // run needs an existing link, so connect must have succeeded first.
        val link = memory.sync.link() ?: return Outcome.Refused("Pages are not connected to a workspace.")
        val person = when (val who = who(session)) {
            is Who.Person -> who
            is Who.SignedOut -> return Outcome.SignedOut
            is Who.Waiting -> return Outcome.Waiting(who.message)
            is Who.Failed -> return Outcome.Unreachable(who.message)
        }
        // The pass runs only for the account and origin the link was made with, and a different
        // session is refused before any page is read.
        if (link.accountId != person.id || link.origin != session.origin) return Outcome.Refused(OTHER_ACCOUNT)
        val report = SyncReport()
        // An IOException or Step thrown directly in this block ends the whole pass. Per-page Steps
        // are caught inside the loops, so one page cannot stop the others.
        try {
            // The connected workspace folder must still exist.
            val root = readPage(session, link.remoteRoot)
                ?: return Outcome.Refused("The workspace folder “${link.remoteRootTitle}” is gone. Disconnect the pages, then connect them again.")
            // readPage gives null for a 404 or a non-UUID id, and a folder in the trash is refused
            // the same way as a missing one.
            if (!root.alive) return Outcome.Refused("The workspace folder “${link.remoteRootTitle}” is gone. Disconnect the pages, then connect them again.")

            // The local snapshot is taken once, so a page edited after this point is only picked
            // up by a later run.
            val locals = memory.snapshot()
            val localPages = locals.filter { it.type == "page" }
            // Paragraphs are grouped by parentId so each page finds its text rows without scanning
            // the whole snapshot.
            val paragraphsByPage = locals.filter { it.type == "paragraph" }.groupBy { it.parentId }
            // tracked is read once before pass 1 and is not refreshed while pass 1 changes
            // mappings.
            val tracked = memory.sync.map()

            // The pages currently listed in the workspace folder.
            val remoteIds = listFolder(session, link.remoteRoot)

            // Pass 1 — every local page against its workspace counterpart.
            for (page in localPages) {
                // A live paragraph is preferred. A page whose paragraphs are all deleted still
                // uses the first one, and a page with no paragraph gets null.
                val paragraph = paragraphsByPage[page.id]?.firstOrNull { !it.deleted }
                    ?: paragraphsByPage[page.id]?.firstOrNull()
                try {
                    // A Step is recorded as a failure naming the page title, and the loop goes on.
                    // An IOException still leaves the whole pass.
                    syncPage(session, link.remoteRoot, page, paragraph, tracked, report)
                } catch (step: Step) {
                    report.failures += "${page.title}: ${step.message}"
                }
            }

            // Pass 2 — workspace pages this tablet has never mapped, among currently live ones.
            val mapped = memory.sync.map().values.associateBy { it.remoteId }
            // remoteIds was listed before pass 1, so pages that pass 1 created on the workspace
            // are not in it.
            for (remoteId in remoteIds) {
                if (remoteId in mapped) continue
                try {
                    val page = readPage(session, remoteId)
                    // Only a live remote page becomes a local one; a 404 or a trashed page is
                    // skipped without a failure.
                    if (page != null && page.alive) createLocal(session, page, report)
                } catch (step: Step) {
                    report.failures += "Workspace page: ${step.message}"
                }
            }
        } catch (_: IOException) {
            // Record what was applied before the workspace became unreachable.
            report.failures += UNREACHABLE
            // The outcome is Unreachable even when some pages were already synced. The counts of
            // that partial work survive only through recordRun.
            memory.sync.recordRun(report.summary())
            return Outcome.Unreachable(UNREACHABLE)
        } catch (step: Step) {
            // The folder itself could not be read or listed, so nothing was applied.
            report.failures += step.message ?: "The workspace folder could not be read."
            memory.sync.recordRun(report.summary())
            // The message just appended is returned, so the member sees why the folder could not
            // be read or listed.
            return Outcome.Refused(report.failures.last())
        }
        // Counted from storage after both passes, so it includes conflicts parked by earlier runs
        // and still unsettled, not only this run's.
        report.conflicts = memory.sync.conflicts().size
        // Only reached when neither pass threw, so a finished pass is recorded with its conflict
        // count.
        memory.sync.recordRun(report.summary())
        return Outcome.Done(report)
    }

    /**
     * Settle one parked conflict by the member's own choice. Only that record
     * changes; every other conflict and page stays as it was.
     */
    fun resolve(session: ClientSession, conflictId: String, keepMine: Boolean): Outcome {
        val link = memory.sync.link() ?: return Outcome.Refused("Pages are not connected to a workspace.")
        val person = when (val who = who(session)) {
            is Who.Person -> who
            is Who.SignedOut -> return Outcome.SignedOut
            is Who.Waiting -> return Outcome.Waiting(who.message)
            is Who.Failed -> return Outcome.Unreachable(who.message)
        }
        if (link.accountId != person.id || link.origin != session.origin) return Outcome.Refused(OTHER_ACCOUNT)
        // The conflict is looked up by id first, so one already settled, for example by an earlier
        // tap, is refused instead of applied twice.
        val conflict = memory.sync.conflict(conflictId)
            ?: return Outcome.Refused("That conflict is already settled.")
        val report = SyncReport()
        // Unlike run, nothing is passed to recordRun here. A Step or IOException becomes the
        // outcome directly, and writes made before the failure stay applied.
        try {
            when (conflict.kind) {
                ConflictKind.ChangedBoth -> resolveChanged(session, conflict, keepMine, report)
                ConflictKind.RemovedOnWorkspace ->
                    resolveRemovedOnWorkspace(session, link.remoteRoot, conflict, keepMine, report)
                ConflictKind.RemovedHere -> resolveRemovedHere(session, conflict, keepMine, report)
            }
        } catch (step: Step) {
            return Outcome.Refused(step.message ?: "The workspace could not finish this change.")
        } catch (_: IOException) {
            return Outcome.Unreachable(UNREACHABLE)
        }
        // The count covers every conflict still parked, not just the one settled.
        report.conflicts = memory.sync.conflicts().size
        return Outcome.Done(report)
    }

    // — per-page decisions —

    private fun syncPage(
        session: ClientSession,
        rootId: String,
        page: SyncRow,
        paragraph: SyncRow?,
        map: Map<String, SyncMapRow>,
        report: SyncReport,
    ) {
        // map is the one run read before pass 1. It is keyed by local id for both page and
        // paragraph rows.
        val mapping = map[page.id]
        if (mapping == null) {
            if (page.deleted) return // removed before it ever synced — nothing to create
            // createRemote writes the mapping itself, and the page is counted only after the
            // workspace answered 201.
            createRemote(session, rootId, page, paragraph)
            report.createdRemote++
            return
        }
        // The paragraph's own mapping row supplies its seen revisions. It can be absent, for
        // example when record ran without a local paragraph.
        val paragraphTracking = paragraph?.let { map[it.id] }
        // A remote page that is 404 or not id-shaped becomes a trashed page with empty fields, so
        // the decision sees it as removed on the workspace.
        val remote = readPage(session, mapping.remoteId) ?: RemotePage.gone(mapping.remoteId)

        // Each side is its existence, title, body, page revision and paragraph revision, and a
        // missing paragraph counts as empty text.
        val localSide = PageSide(!page.deleted, page.title, paragraph?.body.orEmpty(), page.revision, paragraph?.revision)
        val remoteSide = PageSide(
            remote.alive, remote.title, remote.paragraph?.body.orEmpty(),
            remote.revision, remote.paragraph?.revision,
        )
        // Both baselines come from the mapping rows that record and memory.sync.put wrote at the
        // last sync. decide compares them with the two current sides.
        val seenLocal = SeenRevisions(mapping.localRevision, paragraphTracking?.localRevision)
        val seenRemote = SeenRevisions(mapping.remoteRevision, paragraphTracking?.remoteRevision)

        when (val decision = SyncDecision.decide(localSide, remoteSide, seenLocal, seenRemote)) {
            Decision.Unchanged -> Unit
            // On Converge only the mapping is refreshed to the current revisions. A remote page
            // without a text block first gets one holding the local body, and any parked conflict
            // for the page is dropped.
            Decision.Converge -> record(page, paragraph, remote.id, remote.revision, remote.paragraph ?: ensureParagraph(session, remote.id, localSide.body))
                .also { memory.sync.clearConflictForLocal(page.id) }
            is Decision.Push -> {
                // push returns null on a 412, meaning the remote revision moved after it was read.
                // Any other refusal throws Step and becomes a failure for this page.
                val ok = push(session, page, paragraph, remote)
                if (ok == null) {
                    // Changed remotely during the run: park it for the member.
                    memory.sync.putConflict(changedBoth(page, readPage(session, remote.id) ?: remote))
                } else {
                    // Counted only when both writes and the mapping succeeded.
                    report.pushed++
                    memory.sync.clearConflictForLocal(page.id)
                }
            }
            Decision.Pull -> {
                // A pull needs a local text row to write into, so without one this page fails for
                // this run.
                val target = paragraph ?: throw Step("This page has no text row on the tablet.")
                // save gets the revisions read in this pass, so a tablet edit made since then
                // yields Conflict instead of being overwritten.
                when (val saved = memory.save(
                    PageEdit(page.id, remote.title, remoteSide.body, page.revision, target.id, target.revision),
                    LocalMemory.SYNC_ACTOR,
                )) {
                    is SaveResult.Saved -> {
                        // A remote page without a text block gets one holding the pulled body, so
                        // the paragraph mapping always has a remote id.
                        val remoteParagraph = remote.paragraph ?: ensureParagraph(session, remote.id, remoteSide.body)
                        // Local baselines come from saved, the revisions this save produced, not
                        // the older ones in page and target.
                        memory.sync.put(page.id, remote.id, saved.page.pageRevision, remote.revision)
                        memory.sync.put(target.id, remoteParagraph.id, saved.page.paragraphRevision, remoteParagraph.revision)
                        memory.sync.clearConflictForLocal(page.id)
                        report.pulled++
                    }
                    is SaveResult.Invalid -> throw Step(saved.message)
                    // The tablet changed too after the decision was read: next run decides again.
                    is SaveResult.Conflict, SaveResult.Missing -> Unit
                }
            }
            // The conflict stores the remote title, body and revisions as read now. Keeping mine
            // later pushes against exactly these revisions.
            Decision.Conflict -> memory.sync.putConflict(changedBoth(page, remote))
            // remove gets the revision read in this pass, so a local edit made since then yields
            // Conflict and the page stays.
            Decision.TrashLocal -> when (memory.remove(page.id, page.revision, LocalMemory.SYNC_ACTOR)) {
                // Missing: the local row is already gone, which is the desired end state.
                RemoveResult.Removed, RemoveResult.Missing -> {
                    unmap(page, paragraph)
                    report.trashedLocal++
                }
                RemoveResult.Conflict -> Unit // changed during the run; next pass
            }
            Decision.TrashRemote -> {
                // If-Match carries the revision read in this pass, so the workspace deletes only
                // the version this run saw.
                val response = api(session, "DELETE", "/records/${remote.id}", ifMatch = remote.revision)
                // A 404 means the remote page is already gone, which ends the same way as a
                // successful delete.
                if (response.ok || response.status == 404) {
                    unmap(page, paragraph)
                    report.trashedRemote++
                } else if (response.status == 412) {
                    // The page is read again so the conflict shows the newest remote text. If that
                    // read finds nothing, the earlier read is used.
                    memory.sync.putConflict(removedHere(page, readPage(session, remote.id) ?: remote))
                } else throw Step(response.error ?: "The workspace refused to remove the page.")
            }
            // Only the tracking is dropped; neither side's page is touched.
            Decision.Unmap -> unmap(page, paragraph)
            Decision.ConflictRemovedHere -> memory.sync.putConflict(removedHere(page, remote))
            // Only ids, kind and the local title are stored. The remote fields stay null because
            // there is no remote page to show.
            Decision.ConflictRemovedOnWorkspace -> memory.sync.putConflict(
                SyncConflict(
                    page.id,
                    page.id,
                    mapping.remoteId,
                    ConflictKind.RemovedOnWorkspace,
                    page.title,
                    null,
                    null,
                    null,
                    null,
                    null,
                    "",
                ),
            )
        }
    }

    /**
     * Write both sides, title first, then text. Returns null when the remote
     * revision moved.
     */
    private fun push(session: ClientSession, page: SyncRow, paragraph: SyncRow?, remote: RemotePage): Boolean? {
        // revision follows the page through the title write, so the mapping stores the last
        // revision the workspace returned.
        var revision = remote.revision
        // Title and text are separate requests. If the title succeeds and the text then gets 412,
        // the new title stays on the workspace while null is still returned.
        if (page.title != remote.title) {
            val response = api(session, "PUT", "/records/${remote.id}", JSONObject().put("title", page.title), revision)
            if (response.status == 412) return null
            if (!response.ok) throw Step(response.error ?: "The workspace refused the title.")
            // The revision from the title answer becomes the page baseline written by record
            // below.
            revision = response.json?.optString("revision") ?: revision
        }
        val body = paragraph?.body.orEmpty()
        val remoteParagraph = remote.paragraph
        // There are three cases. With no remote text block, one is created with the local body.
        // With differing text, the block is updated under its own If-Match. With matching text,
        // nothing is sent.
        val paragraphAfter = when {
            remoteParagraph == null -> ensureParagraph(session, remote.id, body)
            remoteParagraph.body != body -> {
                val response = api(session, "PUT", "/records/${remoteParagraph.id}", JSONObject().put("body", body), remoteParagraph.revision)
                if (response.status == 412) return null
                if (!response.ok) throw Step(response.error ?: "The workspace refused the text.")
                RemoteParagraph(
                    id = remoteParagraph.id,
                    body = body,
                    revision = response.json?.optString("revision") ?: remoteParagraph.revision,
                )
            }
            else -> remoteParagraph
        }
        // Mappings are written only after every write succeeded, so a 412 or Step above leaves the
        // old baselines in place.
        record(page, paragraph, remote.id, revision, paragraphAfter)
        return true
    }

    /**
     * The page and one text block are created in a single POST under the folder. The answer is
     * parsed like a read so its ids and revisions can be mapped.
     */
    private fun createRemote(session: ClientSession, rootId: String, page: SyncRow, paragraph: SyncRow?) {
        val response = api(
            session, "POST", "/records",
            JSONObject()
                .put("type", "page")
                .put("title", page.title)
                .put("parentId", rootId)
                .put("children", JSONArray().put(JSONObject().put("type", "paragraph").put("body", paragraph?.body.orEmpty()))),
        )
        if (response.status != 201) throw Step(response.error ?: "The workspace refused the page.")
        val created = parsePage(response.json ?: throw Step("The workspace answered without the page."))
        // If the answer lists no live paragraph, nothing is mapped, so the next run finds the page
        // unmapped and goes through createRemote again.
        val remoteParagraph = created.paragraph ?: throw Step("The workspace page has no text block.")
        record(page, paragraph, created.id, created.revision, remoteParagraph)
    }

    /** A page that exists only on the workspace becomes a page on this tablet. */
    private fun createLocal(session: ClientSession, remote: RemotePage, report: SyncReport) {
        // A remote page with no text block gets an empty one first, so both new local rows can be
        // mapped.
        val remoteParagraph = remote.paragraph ?: ensureParagraph(session, remote.id, "")
        // importPage returns the new local ids and revisions, and the imported content becomes
        // both baselines below.
        val created = memory.importPage(remote.title, remoteParagraph.body)
        memory.sync.put(created.id, remote.id, created.pageRevision, remote.revision)
        memory.sync.put(created.paragraphId, remoteParagraph.id, created.paragraphRevision, remoteParagraph.revision)
        // One more local page from the workspace side.
        report.createdLocal++
    }

    /** Creates the text block of a workspace page that has none. */
    private fun ensureParagraph(session: ClientSession, remotePageId: String, body: String): RemoteParagraph {
        val response = api(
            session, "POST", "/records",
            JSONObject().put("type", "paragraph").put("parentId", remotePageId).put("body", body),
        )
        // Only 201 counts, as in createRemote.
        if (response.status != 201) throw Step(response.error ?: "The workspace refused the text block.")
        val json = response.json ?: throw Step("The workspace answered without the text block.")
        // id, body and revision come from the answer rather than from the body that was sent.
        return RemoteParagraph(
            id = json.optString("id"),
            body = json.optString("body"),
            revision = json.optString("revision"),
        )
    }

    /** Mapping plus both baselines in one transaction: a crash never half-links. */
    private fun record(page: SyncRow, paragraph: SyncRow?, remotePageId: String, pageRevision: String, remoteParagraph: RemoteParagraph) {
        memory.sync.transaction {
            // The local baseline is the revision in the row passed in. The remote one is whatever
            // the caller just read or wrote.
            memory.sync.put(page.id, remotePageId, page.revision, pageRevision)
            // Without a local text row, only the page is mapped.
            if (paragraph != null) {
                memory.sync.put(paragraph.id, remoteParagraph.id, paragraph.revision, remoteParagraph.revision)
            }
        }
    }

    private fun unmap(page: SyncRow, paragraph: SyncRow?) {
        // The mappings and the page's conflict are dropped together, so the page ends neither
        // tracked nor flagged.
        memory.sync.transaction {
            memory.sync.unmap(page.id)
            if (paragraph != null) memory.sync.unmap(paragraph.id)
            memory.sync.clearConflictForLocal(page.id)
        }
    }

    /**
     * Records the remote page as it was read, so the member can compare the texts and a later
     * keep-mine push is guarded by this exact revision.
     */
    private fun changedBoth(page: SyncRow, remote: RemotePage) = SyncConflict(
        page.id,
        page.id,
        remote.id,
        ConflictKind.ChangedBoth,
        page.title,
        remote.title,
        remote.paragraph?.body.orEmpty(),
        remote.revision,
        remote.paragraph?.id,
        remote.paragraph?.revision,
        "",
    )

    /**
     * The title shown falls back to the tablet's title when the remote title is empty, as it is
     * for a page built by RemotePage.gone.
     */
    private fun removedHere(page: SyncRow, remote: RemotePage) = SyncConflict(
        page.id,
        page.id,
        remote.id,
        ConflictKind.RemovedHere,
        remote.title.ifEmpty { page.title },
        remote.title,
        remote.paragraph?.body.orEmpty(),
        remote.revision,
        remote.paragraph?.id,
        remote.paragraph?.revision,
        "",
    )

    // — conflict resolution —

    private fun resolveChanged(session: ClientSession, conflict: SyncConflict, keepThisTablet: Boolean, report: SyncReport) {
        // The page is opened again because the conflict may be old, so the current local revisions
        // are used, not those from when it was parked.
        val page = memory.open(conflict.localId) ?: throw Step("This page is no longer on the tablet. Sync again.")
        val remoteId = conflict.remoteId ?: throw Step("The workspace page is unknown.")
        // The opened page is rebuilt as a page row and a paragraph row with its current revisions,
        // the shape push expects.
        val local = SyncRow(page.id, "page", page.title, "", null, "", page.pageRevision, page.updatedAt, false)
        val localParagraph = SyncRow(page.paragraphId, "paragraph", "", page.body, page.id, "", page.paragraphRevision, page.updatedAt, false)
        if (keepThisTablet) {
            // Push the tablet's text, guarded by the workspace revision the
            // member looked at. A newer workspace version answers 412 and is
            // not overwritten.
            val remote = RemotePage(
                id = remoteId,
                title = conflict.remoteTitle.orEmpty(),
                revision = conflict.remoteRevision.orEmpty(),
                alive = true,
                paragraph = conflict.remoteParagraphId
                    ?.let { RemoteParagraph(it, conflict.remoteBody.orEmpty(), conflict.remoteParagraphRevision.orEmpty()) },
            )
            // Because the parked snapshot's revision is used, a null keeps the conflict parked; a
            // sync refreshes that snapshot before the member chooses again.
            if (push(session, local, localParagraph, remote) == null) {
                throw Step("The workspace changed again. Sync, then choose again.")
            }
            // The conflict is cleared only after the push and its mapping succeeded.
            report.pushed++
            memory.sync.clearConflict(conflict.id)
        } else {
            // When the workspace wins, the remote page is read fresh instead of taken from the
            // parked snapshot, so the newest workspace text reaches the tablet.
            val remote = readPage(session, remoteId) ?: throw Step("The workspace page is gone. Sync again.")
            if (!remote.alive) throw Step("The workspace page is in the trash. Sync again.")
            // A remote page without a text block gets an empty one, whose id the paragraph mapping
            // needs.
            val remoteParagraph = remote.paragraph ?: ensureParagraph(session, remote.id, "")
            when (val saved = memory.save(
                PageEdit(page.id, remote.title, remoteParagraph.body, page.pageRevision, page.paragraphId, page.paragraphRevision),
                LocalMemory.SYNC_ACTOR,
            )) {
                is SaveResult.Saved -> {
                    // Baselines use the revisions from saved, as in the pull path of syncPage.
                    memory.sync.put(page.id, remote.id, saved.page.pageRevision, remote.revision)
                    memory.sync.put(page.paragraphId, remoteParagraph.id, saved.page.paragraphRevision, remoteParagraph.revision)
                    memory.sync.clearConflict(conflict.id)
                    report.pulled++
                }
                is SaveResult.Invalid -> throw Step(saved.message)
                is SaveResult.Conflict, SaveResult.Missing ->
                    throw Step("This page changed on the tablet just now. Choose again.")
            }
        }
    }

    /** The workspace deleted this page while the tablet still has it. */
    private fun resolveRemovedOnWorkspace(session: ClientSession, rootId: String, conflict: SyncConflict, keepThisTablet: Boolean, report: SyncReport) {
        val page = memory.open(conflict.localId)
        // When the tablet page is gone too, both sides agree, so only the mapping and the conflict
        // are dropped.
        if (page == null) {
            memory.sync.unmap(conflict.localId)
            memory.sync.clearConflict(conflict.id)
            return
        }
        if (keepThisTablet) {
            // Recreate the page on the workspace from the tablet's copy.
            createRemote(
                session,
                rootId,
                SyncRow(page.id, "page", page.title, "", null, "", page.pageRevision, page.updatedAt, false),
                SyncRow(page.paragraphId, "paragraph", "", page.body, page.id, "", page.paragraphRevision, page.updatedAt, false),
            )
            // createRemote maps the page and its text block to the new remote page it just
            // created.
            report.createdRemote++
        } else {
            // remove is guarded by the page revision just read, so a tablet edit since then makes
            // this choice fail.
            when (memory.remove(page.id, page.pageRevision, LocalMemory.SYNC_ACTOR)) {
                // A page already missing here is gone either way.
                RemoveResult.Removed, RemoveResult.Missing -> {
                    memory.sync.unmap(page.id)
                    memory.sync.unmap(page.paragraphId)
                    report.trashedLocal++
                }
                RemoveResult.Conflict -> throw Step("This page changed on the tablet just now. Choose again.")
            }
        }
        // Reached only when no Step was thrown, so a refused choice leaves the conflict parked.
        memory.sync.clearConflict(conflict.id)
    }

    /** The tablet deleted this page while the workspace changed it since. */
    private fun resolveRemovedHere(session: ClientSession, conflict: SyncConflict, keepThisTablet: Boolean, report: SyncReport) {
        // A conflict without a remote id cannot be settled here either way.
        val remoteId = conflict.remoteId ?: throw Step("The workspace page is unknown.")
        if (keepThisTablet) {
            // If-Match uses the remote revision stored in the conflict, so a newer workspace edit
            // answers 412 and is not deleted.
            val response = api(session, "DELETE", "/records/$remoteId", ifMatch = conflict.remoteRevision)
            if (!response.ok && response.status != 404) {
                if (response.status == 412) throw Step("The workspace changed again. Sync, then choose again.")
                throw Step(response.error ?: "The workspace refused to remove the page.")
            }
            // A 404 counts too, since the remote page is then gone either way.
            report.trashedRemote++
            memory.sync.unmap(conflict.localId)
            memory.sync.clearConflict(conflict.id)
        } else {
            val remote = readPage(session, remoteId) ?: throw Step("The workspace page is gone. Sync again.")
            if (!remote.alive) throw Step("The workspace page is in the trash. Sync again.")
            // The workspace copy is imported as a new local page with a fresh id. The old local id
            // is then unmapped together with the conflict.
            createLocal(session, remote, report)
            memory.sync.transaction {
                memory.sync.unmap(conflict.localId)
                memory.sync.clearConflict(conflict.id)
            }
        }
    }

    // — the client record API —

    private fun api(session: ClientSession, method: String, path: String, body: JSONObject? = null, ifMatch: String? = null): Answer =
        remote.request(
            session.origin,
            method,
            API_PATH + path,
            session.token,
            session.accountId,
            body,
            ifMatch,
        )

    /**
     * The ids of the pages listed in the folder [rootId], following the
     * cursor for at most 1000 requests.
     */
    private fun listFolder(session: ClientSession, rootId: String): List<String> {
        // Ids keep the workspace's listing order across cursor requests.
        val ids = mutableListOf<String>()
        var after: String? = null
        // pages counts requests, not workspace pages. At 200 per request, the cap allows up to
        // 200,000 ids.
        var pages = 0
        do {
            // The first request has no cursor, and later ones pass the workspace's nextCursor as
            // given.
            val cursor = if (after == null) "" else "&after=$after"
            val response = api(session, "GET", "/records?scope=$rootId&type=page&limit=200$cursor")
            // Any non-OK answer aborts the listing, and run then ends the pass as Refused with
            // this message.
            if (!response.ok) throw Step(response.error ?: "The workspace folder could not be listed.")
            val json = response.json
            val records = json?.optJSONArray("records") ?: JSONArray()
            for (index in 0 until records.length()) {
                // Entries without an id, or that are not objects, are dropped.
                records.optJSONObject(index)?.optString("id")?.takeIf { it.isNotEmpty() }?.let(ids::add)
            }
            // A missing, JSON-null or empty nextCursor ends the loop.
            after = if (json == null || json.isNull("nextCursor")) null else json.optString("nextCursor").ifEmpty { null }
            pages++
        } while (after != null && pages < 1000)
        // An empty list means the folder has no pages, so pass 2 imports nothing.
        return ids
    }

    /** Null when the id is not id-shaped or the workspace answers 404. */
    private fun readPage(session: ClientSession, remoteId: String): RemotePage? {
        // Ids that are not lowercase UUIDs are never sent, so callers handle them exactly like a
        // 404.
        if (!UUID_SHAPE.matches(remoteId)) return null // not a workspace id
        val response = api(session, "GET", "/records/$remoteId")
        // 404 is the only status that means gone. Other failures throw so they are not mistaken
        // for a deletion.
        if (response.status == 404) return null
        if (!response.ok) throw Step(response.error ?: "The workspace page could not be read.")
        // An OK answer without JSON is a failure, not a missing page.
        return parsePage(response.json ?: throw Step("The workspace answered without the page."))
    }

    /** The first live text block among the children is the page's text. */
    private fun parsePage(json: JSONObject): RemotePage {
        val children = json.optJSONArray("children") ?: JSONArray()
        var paragraph: RemoteParagraph? = null
        for (index in 0 until children.length()) {
            val child = children.optJSONObject(index) ?: continue
            // isNull is true both when deletedAt is absent and when it is JSON null, so either
            // marks a live child.
            if (child.optString("type") == "paragraph" && child.isNull("deletedAt")) {
                paragraph = RemoteParagraph(child.optString("id"), child.optString("body"), child.optString("revision"))
                // Only the first live paragraph is kept, and any later ones are ignored.
                break
            }
        }
        // alive follows the same deletedAt rule as the children.
        return RemotePage(
            id = json.optString("id"),
            title = json.optString("title"),
            revision = json.optString("revision"),
            alive = json.isNull("deletedAt"),
            paragraph = paragraph,
        )
    }

    /**
     * Revision is the value sent back as If-Match when this block is updated.
     */
    data class RemoteParagraph(val id: String, val body: String, val revision: String)

    /**
     * The workspace page as this engine needs it: at most one text block, and alive false once
     * deletedAt is set.
     */
    data class RemotePage(
        val id: String,
        val title: String,
        val revision: String,
        val alive: Boolean,
        val paragraph: RemoteParagraph?,
    ) {
        companion object {
            /**
             * Empty fields and alive false, so syncPage can still decide on a page the workspace
             * no longer returns.
             */
            fun gone(id: String) = RemotePage(id, "", "", alive = false, paragraph = null)
        }
    }

    /** A failed step, carrying a message for the member. */
    private class Step(message: String) : Exception(message)

    companion object {
        /**
         * Every api path is prefixed with this route; whoIs uses ClientRoutes.SESSION instead.
         */
        internal const val API_PATH = ClientRoutes.MEMORY
        /**
         * Used both as an outcome message and as a failure line in run reports.
         */
        const val UNREACHABLE = "The workspace could not be reached. Pages stay as they are on this tablet."
        const val OTHER_ACCOUNT =
            "These pages are connected to another account. Sign out and sign in as that account, or disconnect the pages first."
        private const val REFUSED = "The workspace refused this session."
        /**
         * Accepts only lowercase hex in groups of 8, 4, 4, 4 and 12, so uppercase ids are rejected
         * too.
         */
        private val UUID_SHAPE = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        /** Who [session] belongs to, as the workspace at [remote] answers it. */
        fun whoIs(remote: Remote, session: ClientSession): Who {
            // Unlike api, this request sends only the origin, the route and the token, with no
            // accountId or body.
            val response = try {
                remote.request(session.origin, "GET", ClientRoutes.SESSION, session.token)
            } catch (_: IOException) {
                return Who.Failed(UNREACHABLE)
            }
            // Only a 200 with a non-empty id yields a Person.
            return when (response.status) {
                200 -> {
                    val json = response.json ?: return Who.Failed("The workspace answered without a person.")
                    val id = json.optString("id")
                    if (id.isEmpty()) Who.Failed("The workspace answered without a person.")
                    else Who.Person(
                        id = id,
                        email = json.optString("email").takeIf { it.isNotEmpty() },
                        workspace = json.optJSONObject("workspace")?.optString("name")?.takeIf { it.isNotEmpty() },
                    )
                }
                // Only a 401 means signed out; every other failure leaves the session as it is.
                401 -> Who.SignedOut
                // A 403 becomes Waiting only when its body has a waiting key. Otherwise it is a
                // plain refusal carrying the workspace's error or REFUSED.
                403 -> if (response.json?.has("waiting") == true) Who.Waiting(response.error ?: "Your request is waiting for approval.") else Who.Failed(response.error ?: REFUSED)
                else -> Who.Failed(response.error ?: "The workspace answered ${response.status}.")
            }
        }
    }
}
