/*
 * Keeps one account's pages in a local SQLite table, each page a root record with paragraph child
 * records, and hands out PageRecord views that pair a page with one live paragraph. The
 * companion's open reads or creates a profile file to get the account id, then opens the database,
 * and every query is then scoped by that id. All public methods take the same monitor, and
 * multi-step writes run inside a database transaction. Edits and removals are optimistic: callers
 * send back the revisions they read, and each changed row gets a fresh random revision, so a
 * mismatch yields a conflict instead of an overwrite.
 */
package com.obdalia.arengo.memory

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Built only through the companion's open, which settles the profile and opens the database before
 * calling this constructor.
 */
internal class LocalMemory private constructor(
    private val db: SQLiteDatabase,
    val accountId: String,
) {
    /**
     * Constructed with the same database handle and account id as this instance.
     */
    val sync = SyncStore(db, accountId)
    /**
     * Monitor taken by every public method here and by locked, so calls from different threads do
     * not interleave.
     */
    private val gate = Any()

    /**
     * Lets a caller run several of these calls as one step with respect to other threads; JVM
     * monitors are reentrant, so the block may call the other public methods without deadlocking.
     */
    fun <T> locked(block: () -> T): T =
        synchronized(gate) {
            block()
        }

    /**
     * Returns every page and paragraph row for the account, removed ones included, with the last
     * argument true when deleted_at is set. Pages sort before paragraphs, then by position and id,
     * so every page row precedes any paragraph row.
     */
    fun snapshot(): List<SyncRow> =
        synchronized(gate) {
            val out = ArrayList<SyncRow>()
            db.rawQuery(
                """
                SELECT id, type, title, body, parent_id, position, revision, updated_at, deleted_at
                FROM memory_records WHERE account_id=? AND type IN ('page','paragraph')
                ORDER BY CASE type WHEN 'page' THEN 0 ELSE 1 END, position, id
                """.trimIndent(),
                arrayOf(accountId),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    out.add(
                        SyncRow(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            if (cursor.isNull(4)) null else cursor.getString(4),
                            cursor.getString(5),
                            cursor.getString(6),
                            cursor.getString(7),
                            !cursor.isNull(8),
                        ),
                    )
                }
            }
            out
        }

    fun importPage(title: String, body: String): PageRecord =
        synchronized(gate) {
            // Trims, falls back to Untitled when blank, then cuts to TITLE_LIMIT; a 310-character
            // title keeps its first 300.
            val pageTitle = title.trim().ifEmpty { "Untitled" }.take(TITLE_LIMIT)
            transaction {
                val at = nowIso()
                val id = uuid()
                // The new page is placed after the highest root position, and both rows are
                // stamped with SYNC_ACTOR rather than the person actor.
                insert(id, "page", pageTitle, "", null, OrderKey.appendAfter(lastRootPosition()), at, SYNC_ACTOR)
                val paragraph = insertParagraph(id, at, SYNC_ACTOR, body)
                // Reading the row back gives the caller the stored revision and timestamps.
                val page = row(id, "page") ?: throw IllegalStateException("The imported page was not stored.")
                page.toRecord(paragraph)
            }
        }

    /**
     * Lists live root pages, newest updated_at first with id breaking ties; the excerpt comes from
     * the page's first live paragraph by position, or is empty when there is none.
     */
    fun list(): List<PageSummary> =
        synchronized(gate) {
            val out = ArrayList<PageSummary>()
            db.rawQuery(
                """
                SELECT p.id, p.title, p.updated_at,
                  (SELECT b.body FROM memory_records b
                    WHERE b.parent_id = p.id AND b.account_id = p.account_id
                      AND b.type = 'paragraph' AND b.deleted_at IS NULL
                    ORDER BY b.position, b.id LIMIT 1)
                FROM memory_records p
                WHERE p.account_id = ? AND p.type = 'page' AND p.parent_id IS NULL AND p.deleted_at IS NULL
                ORDER BY p.updated_at DESC, p.id DESC
                """.trimIndent(),
                arrayOf(accountId),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    out.add(
                        PageSummary(
                            id = cursor.getString(0),
                            title = cursor.getString(1),
                            excerpt = excerpt(if (cursor.isNull(3)) "" else cursor.getString(3)),
                            updatedAt = cursor.getString(2),
                        ),
                    )
                }
            }
            out
        }

    fun open(id: String): PageRecord? =
        synchronized(gate) {
            transaction {
                // Unknown and removed pages both read as null.
                val page = row(id, "page") ?: return@transaction null
                if (page.deleted) return@transaction null
                // A page with no live paragraph gets an empty one, committed by the transaction,
                // so the returned record always carries a paragraph id to save against.
                page.toRecord(firstParagraph(id) ?: insertParagraph(id))
            }
        }

    fun create(): PageRecord =
        synchronized(gate) {
            transaction {
                val at = nowIso()
                val id = uuid()
                // New pages start titled Untitled with one empty paragraph, in one transaction so
                // neither row is kept without the other.
                insert(id, "page", "Untitled", "", null, OrderKey.appendAfter(lastRootPosition()), at)
                val paragraph = insertParagraph(id, at)
                val page = row(id, "page") ?: throw IllegalStateException("The new page was not stored.")
                page.toRecord(paragraph)
            }
        }

    fun save(edit: PageEdit, actor: String = PERSON_ACTOR): SaveResult =
        synchronized(gate) {
            // Limits are checked before any database work. The body limit counts UTF-8 bytes:
            // 262,145 copies of é take 524,290 bytes and are refused, though far fewer characters
            // than the limit.
            val title = edit.title.trim()
            if (title.isEmpty() || title.length > TITLE_LIMIT) {
                return@synchronized SaveResult.Invalid("Give the page a title of up to 300 characters.")
            }
            if (edit.body.toByteArray(Charsets.UTF_8).size > BODY_LIMIT) {
                return@synchronized SaveResult.Invalid("Text can be at most 512 KiB.")
            }
            try {
                transaction {
                    val page = row(edit.id, "page") ?: return@transaction SaveResult.Missing
                    if (page.deleted) return@transaction SaveResult.Missing
                    val paragraph = row(edit.paragraphId, "paragraph") ?: return@transaction SaveResult.Missing
                    // The paragraph must still belong to this page; a missing, removed or
                    // reparented row is reported as Missing.
                    if (paragraph.deleted || paragraph.parentId != page.id) return@transaction SaveResult.Missing
                    // Either revision differing from what the editor read means another save came
                    // first; the current stored state is returned so the caller can reconcile.
                    if (page.revision != edit.pageRevision || paragraph.revision != edit.paragraphRevision) {
                        return@transaction SaveResult.Conflict(page.toRecord(paragraph))
                    }
                    // An unchanged save writes nothing, so both revisions stay as they were.
                    if (page.title == title && paragraph.body == edit.body) {
                        return@transaction SaveResult.Saved(page.toRecord(paragraph))
                    }

                    val at = nowIso()
                    // Each update repeats the revision check in SQL. Throwing Stale makes
                    // transaction end without success, so a page update already made is rolled
                    // back if the paragraph update then fails.
                    if (page.title != title && !updateFields(page.id, page.revision, at, title, null, actor)) {
                        throw Stale()
                    }
                    if (paragraph.body != edit.body && !updateFields(paragraph.id, paragraph.revision, at, null, edit.body, actor)) {
                        throw Stale()
                    }
                    // When only the body changed, the page still gets the new updated_at so list
                    // moves it to the top, while its revision stays the same.
                    if (page.title == title) {
                        touch(page.id, at)
                    }
                    val savedPage = row(page.id, "page") ?: return@transaction SaveResult.Missing
                    val savedParagraph = row(paragraph.id, "paragraph") ?: return@transaction SaveResult.Missing
                    SaveResult.Saved(savedPage.toRecord(savedParagraph))
                }
            } catch (_: Stale) {
                // Runs after the rollback, outside any transaction, and uses the page's first live
                // paragraph rather than the one the edit named.
                val page = row(edit.id, "page")
                val paragraph = page?.let { firstParagraph(it.id) }
                if (page != null && !page.deleted && paragraph != null) {
                    SaveResult.Conflict(page.toRecord(paragraph))
                } else {
                    SaveResult.Missing
                }
            }
        }

    fun remove(id: String, pageRevision: String, actor: String = PERSON_ACTOR): RemoveResult =
        synchronized(gate) {
            try {
                transaction {
                    val page = row(id, "page") ?: return@transaction RemoveResult.Missing
                    if (page.deleted) return@transaction RemoveResult.Missing
                    // A stale revision is refused before anything is written.
                    if (page.revision != pageRevision) return@transaction RemoveResult.Conflict

                    val at = nowIso()
                    if (!markRemoved(page.id, page.revision, at, null, actor)) throw Stale()
                    // Each live child is marked removed with trashed_with set to the page id and
                    // the page's deleted_at; children that are not paragraphs are skipped by the
                    // row lookup. A failed guard rolls back the whole removal.
                    childIds(page.id).forEach { childId ->
                        val child = row(childId, "paragraph") ?: return@forEach
                        if (!markRemoved(child.id, child.revision, at, page.id, actor)) throw Stale()
                    }
                    RemoveResult.Removed
                }
            } catch (_: Stale) {
                RemoveResult.Conflict
            }
        }

    /**
     * Any exception skips setTransactionSuccessful, so endTransaction rolls back every write made
     * in action; early return@transaction exits still return normally and commit.
     */
    private fun <T> transaction(action: () -> T): T {
        db.beginTransaction()
        try {
            val value = action()
            db.setTransactionSuccessful()
            return value
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Changes only updated_at, leaving revision alone, so a page's revision does not move when
     * just its paragraph is edited.
     */
    private fun touch(id: String, at: String) {
        db.execSQL("UPDATE memory_records SET updated_at=? WHERE id=? AND account_id=?", arrayOf(at, id, accountId))
    }

    // Only updates when the stored revision still matches; returns false otherwise.
    private fun updateFields(id: String, revision: String, at: String, title: String?, body: String?, actor: String): Boolean {
        // A non-null title picks the title statement and body is then ignored; either way the row
        // receives a fresh random revision and the given time and actor.
        val statement = if (title != null) {
            "UPDATE memory_records SET title=?, revision=?, updated_at=?, updated_by=? WHERE id=? AND account_id=? AND revision=? AND deleted_at IS NULL"
        } else {
            "UPDATE memory_records SET body=?, revision=?, updated_at=?, updated_by=? WHERE id=? AND account_id=? AND revision=? AND deleted_at IS NULL"
        }
        // With both null there is nothing to bind, so the call reports failure without touching
        // the database.
        val first = title ?: body ?: return false
        return db.compileStatement(statement).use { compiled ->
            compiled.bindString(1, first)
            compiled.bindString(2, uuid())
            compiled.bindString(3, at)
            compiled.bindString(4, actor)
            compiled.bindString(5, id)
            compiled.bindString(6, accountId)
            compiled.bindString(7, revision)
            // Exactly one affected row means the guard held; zero means the revision moved or the
            // row was already removed.
            compiled.executeUpdateDelete() == 1
        }
    }

    /**
     * Soft-deletes under the same revision guard as updateFields; deleted_at and updated_at
     * receive the same time.
     */
    private fun markRemoved(id: String, revision: String, at: String, trashedWith: String?, actor: String): Boolean {
        val sql = if (trashedWith == null) {
            "UPDATE memory_records SET deleted_at=?, revision=?, updated_at=?, updated_by=? WHERE id=? AND account_id=? AND revision=? AND deleted_at IS NULL"
        } else {
            "UPDATE memory_records SET deleted_at=?, trashed_with=?, revision=?, updated_at=?, updated_by=? WHERE id=? AND account_id=? AND revision=? AND deleted_at IS NULL"
        }
        return db.compileStatement(sql).use { compiled ->
            var index = 1
            compiled.bindString(index++, at)
            // The optional trashed_with binding shifts later indexes by one, putting the revision
            // guard at index 8 with it and 7 without it.
            if (trashedWith != null) compiled.bindString(index++, trashedWith)
            compiled.bindString(index++, uuid())
            compiled.bindString(index++, at)
            compiled.bindString(index++, actor)
            compiled.bindString(index++, id)
            compiled.bindString(index++, accountId)
            compiled.bindString(index, revision)
            compiled.executeUpdateDelete() == 1
        }
    }

    /**
     * Returns ids of live children of any type, in position then id order.
     */
    private fun childIds(pageId: String): List<String> {
        val ids = ArrayList<String>()
        db.rawQuery(
            "SELECT id FROM memory_records WHERE account_id=? AND parent_id=? AND deleted_at IS NULL ORDER BY position, id",
            arrayOf(accountId, pageId),
        ).use { cursor ->
            while (cursor.moveToNext()) ids.add(cursor.getString(0))
        }
        return ids
    }

    /**
     * Uses the same position then id order as the excerpt query in list, so both pick the same
     * paragraph.
     */
    private fun firstParagraph(pageId: String): Row? =
        db.rawQuery(
            """
            SELECT id, type, title, body, parent_id, revision, updated_at, deleted_at
            FROM memory_records
            WHERE account_id=? AND parent_id=? AND type='paragraph' AND deleted_at IS NULL
            ORDER BY position, id LIMIT 1
            """.trimIndent(),
            arrayOf(accountId, pageId),
        ).use { cursor -> if (cursor.moveToFirst()) readRow(cursor) else null }

    /**
     * Reads the new row back so the caller gets its stored revision; body defaults to empty for
     * new and repaired pages.
     */
    private fun insertParagraph(pageId: String, at: String = nowIso(), actor: String = PERSON_ACTOR, body: String = ""): Row {
        val id = uuid()
        insert(id, "paragraph", "", body, pageId, OrderKey.appendAfter(""), at, actor)
        return row(id, "paragraph") ?: throw IllegalStateException("The page text was not stored.")
    }

    /**
     * Highest root position for the account, removed pages included, or an empty string when it
     * has no root rows.
     */
    private fun lastRootPosition(): String =
        db.rawQuery(
            "SELECT position FROM memory_records WHERE account_id=? AND parent_id IS NULL ORDER BY position DESC LIMIT 1",
            arrayOf(accountId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "" }

    /**
     * Removed rows are still returned, so callers check deleted themselves; the type filter makes
     * an id of the other type read as absent.
     */
    private fun row(id: String, type: String): Row? =
        db.rawQuery(
            """
            SELECT id, type, title, body, parent_id, revision, updated_at, deleted_at
            FROM memory_records WHERE account_id=? AND id=? AND type=?
            """.trimIndent(),
            arrayOf(accountId, id, type),
        ).use { cursor -> if (cursor.moveToFirst()) readRow(cursor) else null }

    /**
     * Column order here matches the select lists in row and firstParagraph.
     */
    private fun readRow(cursor: Cursor): Row =
        Row(
            id = cursor.getString(0),
            type = cursor.getString(1),
            title = cursor.getString(2),
            body = cursor.getString(3),
            parentId = if (cursor.isNull(4)) null else cursor.getString(4),
            revision = cursor.getString(5),
            updatedAt = cursor.getString(6),
            deleted = !cursor.isNull(7),
        )

    private fun insert(
        id: String,
        type: String,
        title: String,
        body: String,
        parentId: String?,
        position: String,
        at: String,
        actor: String = PERSON_ACTOR,
    ) {
        // Every insert gets a fresh random revision, the same time for created_at and updated_at,
        // empty JSON for data, props and tags, and NULL for blob, trash and fork columns.
        val revision = uuid()
        // Root rows write a literal NULL parent; child rows bind parentId, which adds one argument
        // before position.
        if (parentId == null) {
            db.execSQL(
                """
                INSERT INTO memory_records(
                  id, account_id, type, title, body, data, props, tags, parent_id, position,
                  blob_id, revision, created_at, updated_at, created_by, updated_by,
                  deleted_at, trashed_with, forked_from, forked_at
                ) VALUES (?,?,?,?,?,'{}','{}','[]',NULL,?,NULL,?,?,?,?,?,NULL,NULL,NULL,NULL)
                """.trimIndent(),
                arrayOf(id, accountId, type, title, body, position, revision, at, at, actor, actor),
            )
            return
        }
        db.execSQL(
            """
            INSERT INTO memory_records(
              id, account_id, type, title, body, data, props, tags, parent_id, position,
              blob_id, revision, created_at, updated_at, created_by, updated_by,
              deleted_at, trashed_with, forked_from, forked_at
            ) VALUES (?,?,?,?,?,'{}','{}','[]',?,?,NULL,?,?,?,?,?,NULL,NULL,NULL,NULL)
            """.trimIndent(),
            arrayOf(id, accountId, type, title, body, parentId, position, revision, at, at, actor, actor),
        )
    }

    private data class Row(
        val id: String,
        val type: String,
        val title: String,
        val body: String,
        val parentId: String?,
        val revision: String,
        val updatedAt: String,
        val deleted: Boolean,
    ) {
        /**
         * Combines this page's id, title, revision and updated_at with the given paragraph's id,
         * body and revision.
         */
        fun toRecord(paragraph: Row): PageRecord =
            PageRecord(
                id = id,
                title = title,
                body = paragraph.body,
                pageRevision = revision,
                paragraphId = paragraph.id,
                paragraphRevision = paragraph.revision,
                updatedAt = updatedAt,
            )
    }

    // Signals that a revision-guarded update found the row changed underneath it.
    private class Stale : RuntimeException()

    companion object {
        const val TITLE_LIMIT = 300
        const val BODY_LIMIT = 512 * 1024
        const val PERSON_ACTOR = "person"
        const val SYNC_ACTOR = "sync"
        private const val UNSTORABLE = "The profile on this tablet could not be stored. A new profile was not created."
        private const val UNREADABLE = "The profile on this tablet could not be read. Pages were not opened, and a new profile was not created."
        private const val UNOPENED = "Pages on this tablet could not be opened. The profile was left as it is."
        /**
         * Matches exactly the ids createProfile makes: local_ followed by 32 lowercase hex digits.
         */
        private val LOCAL_ID = Regex("^local_[0-9a-f]{32}$")

        /**
         * The profile is settled first, so the database is only opened once an account id is
         * known; every failure surfaces as ProfileProblem carrying a message for the person.
         */
        fun open(context: Context): LocalMemory {
            val root = File(context.filesDir, "memory")
            if (!root.exists() && !root.mkdirs()) throw ProfileProblem(UNSTORABLE)
            if (!root.isDirectory) throw ProfileProblem(UNREADABLE)
            val accountId = accountId(root)
            val helper = Helper(context, File(root, "memory.sqlite"))
            helper.setWriteAheadLoggingEnabled(true)
            val database = try {
                helper.writableDatabase
            } catch (error: RuntimeException) {
                throw ProfileProblem(UNOPENED, error)
            }
            try {
                // FULL makes SQLite sync at each commit, so a committed edit survives power loss.
                database.execSQL("PRAGMA synchronous=FULL")
            } catch (error: RuntimeException) {
                throw ProfileProblem(UNOPENED, error)
            }
            return LocalMemory(database, accountId)
        }

        /**
         * Refuses, rather than replaces, a profile that is not a file, cannot be read, is not
         * JSON, or lacks kind local with a well-formed id; only a missing file leads to a new
         * profile.
         */
        private fun accountId(root: File): String {
            val profile = File(root, "profile.json")
            if (!profile.exists()) return createProfile(root, profile)
            if (!profile.isFile) throw ProfileProblem(UNREADABLE)
            val raw = try {
                profile.readText(Charsets.UTF_8)
            } catch (_: IOException) {
                throw ProfileProblem(UNREADABLE)
            }
            val json = try {
                JSONObject(raw)
            } catch (_: JSONException) {
                throw ProfileProblem(UNREADABLE)
            }
            val id = json.optString("id")
            if (json.optString("kind") != "local" || !LOCAL_ID.matches(id)) throw ProfileProblem(UNREADABLE)
            return id
        }

        private fun createProfile(root: File, profile: File): String {
            // 16 bytes give 32 hex digits; %02x pads each byte, and Java's formatter writes a
            // negative byte as its unsigned value, so -1 becomes ff.
            val random = ByteArray(16).also(SecureRandom()::nextBytes)
            val id = "local_" + random.joinToString("") { "%02x".format(it) }
            val json = JSONObject()
                .put("kind", "local")
                .put("id", id)
                .put("displayName", "This device")
                .put("createdAt", (System.currentTimeMillis() / 1000L).toString())
                .put("hosted", JSONObject.NULL)
            // Writes a temporary file and forces it to disk before renaming, so profile.json is
            // only created from a fully written, synced file.
            val partial = File(root, "profile.json.tmp")
            val written = try {
                FileOutputStream(partial).use { stream ->
                    stream.write(json.toString(2).toByteArray(Charsets.UTF_8))
                    stream.channel.force(true)
                }
                true
            } catch (_: IOException) {
                false
            }
            if (!written) {
                partial.delete()
                throw ProfileProblem(UNSTORABLE)
            }
            // If profile.json appeared meanwhile, that existing profile wins and is read and
            // validated instead of this one.
            if (profile.exists()) {
                partial.delete()
                return accountId(root)
            }
            if (!partial.renameTo(profile)) {
                partial.delete()
                // A failed rename is accepted when a profile now exists; it is then read through
                // accountId like any other.
                if (!profile.exists()) throw ProfileProblem(UNSTORABLE)
                return accountId(root)
            }
            return id
        }

        /**
         * Uses the first non-blank line, trimmed; beyond 80 characters it keeps 79, drops trailing
         * spaces and adds an ellipsis, so a 100-character line yields at most 80 characters.
         */
        private fun excerpt(value: String): String {
            val line = value.lineSequence().map(String::trim).firstOrNull { it.isNotEmpty() }.orEmpty()
            return if (line.length <= 80) line else line.take(79).trimEnd() + "…"
        }

        private fun uuid(): String = UUID.randomUUID().toString()

        /**
         * Fixed-width UTC timestamps with milliseconds, so ordering the strings, as list does by
         * updated_at, follows time order.
         */
        private fun nowIso(): String =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(System.currentTimeMillis()))
    }
}
