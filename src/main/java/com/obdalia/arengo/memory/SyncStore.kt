/*
 * Keeps sync state in three SQLite tables: a single link row that ties this local account to a
 * remote root, a map from local ids to remote ids with the revision last synced on each side, and
 * open conflicts awaiting resolution. createTables must have run on the database before any
 * instance method is used. Each read runs a fresh query and builds new objects, so lookups see
 * writes made earlier on the same database. Callers can group several writes through transaction
 * so that they commit or roll back together.
 */
package com.obdalia.arengo.memory

import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class SyncStore(
    private val db: SQLiteDatabase,
    private val accountId: String,
) {
    /**
     * Columns are read by index, so the SELECT list order must match the getString positions
     * below; null is returned when no row with id 1 belongs to this account.
     */
    fun link(): SyncLink? = db.rawQuery(
        "SELECT origin, account_id, email, workspace, remote_root, remote_root_title, created_at, last_sync_at, last_result " +
            "FROM sync_link WHERE id=1 AND local_account=?",
        arrayOf(accountId),
    ).use { cursor ->
        if (!cursor.moveToFirst()) null
        else SyncLink(
            origin = cursor.getString(0),
            accountId = cursor.getString(1),
            email = if (cursor.isNull(2)) null else cursor.getString(2),
            workspace = if (cursor.isNull(3)) null else cursor.getString(3),
            remoteRoot = cursor.getString(4),
            remoteRootTitle = cursor.getString(5),
            createdAt = cursor.getString(6),
            lastSyncAt = if (cursor.isNull(7)) null else cursor.getString(7),
            lastResult = if (cursor.isNull(8)) null else cursor.getString(8),
        )
    }

    fun connect(
        origin: String,
        remoteAccountId: String,
        email: String?,
        workspace: String?,
        remoteRoot: String,
        remoteRootTitle: String,
    ) {
        // Throws IllegalStateException if this account already has a link. Because of CHECK(id=1)
        // and the primary key, an insert while another account's row exists also fails, in
        // execSQL.
        check(link() == null) { "Pages are already connected." }
        db.execSQL(
            "INSERT INTO sync_link(id, local_account, origin, account_id, email, workspace, remote_root, remote_root_title, created_at) VALUES (1,?,?,?,?,?,?,?,?)",
            arrayOf(accountId, origin, remoteAccountId, email, workspace, remoteRoot, remoteRootTitle, nowIso()),
        )
    }

    fun recordRun(result: String) {
        db.execSQL("UPDATE sync_link SET last_sync_at=?, last_result=? WHERE id=1", arrayOf(nowIso(), result))
    }

    /**
     * All three tables are cleared in one transaction, so a failure part way leaves the link, map
     * and conflicts as they were.
     */
    fun disconnect() {
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM sync_conflicts")
            db.execSQL("DELETE FROM sync_map")
            db.execSQL("DELETE FROM sync_link")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * buildMap keeps insertion order, so iteration follows the ORDER BY on local_id.
     */
    fun map(): Map<String, SyncMapRow> = buildMap {
        db.rawQuery(
            "SELECT local_id, remote_id, local_revision, remote_revision FROM sync_map ORDER BY local_id",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val row = SyncMapRow(
                    localId = cursor.getString(0),
                    remoteId = cursor.getString(1),
                    localRevision = cursor.getString(2),
                    remoteRevision = cursor.getString(3),
                )
                put(row.localId, row)
            }
        }
    }

    /**
     * Each of these lookups reloads the whole map table, so calling them in a loop costs one full
     * query per call.
     */
    fun mapped(localId: String): SyncMapRow? = map()[localId]

    /**
     * Because remote_id is UNIQUE, at most one row can match.
     */
    fun mappedByRemote(remoteId: String): SyncMapRow? = map().values.firstOrNull { it.remoteId == remoteId }

    fun put(localId: String, remoteId: String, localRevision: String, remoteRevision: String) {
        // With OR REPLACE, any existing row that clashes on local_id or on the unique remote_id is
        // deleted first. For example, putting (b, R) while (a, R) exists removes a's mapping.
        db.execSQL(
            "INSERT OR REPLACE INTO sync_map(local_id, remote_id, local_revision, remote_revision, synced_at) VALUES (?,?,?,?,?)",
            arrayOf(localId, remoteId, localRevision, remoteRevision, nowIso()),
        )
    }

    fun unmap(localId: String) {
        db.execSQL("DELETE FROM sync_map WHERE local_id=?", arrayOf(localId))
    }

    /**
     * Rows come back oldest first. detected_at is fixed-width text, so sorting it as text gives
     * time order, and id breaks ties.
     */
    fun conflicts(): List<SyncConflict> = buildList {
        db.rawQuery(
            "SELECT id, local_id, remote_id, kind, title, remote_title, remote_body, remote_revision, remote_paragraph_id, remote_paragraph_revision, detected_at " +
                "FROM sync_conflicts ORDER BY detected_at, id",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                add(
                    SyncConflict(
                        id = cursor.getString(0),
                        localId = cursor.getString(1),
                        remoteId = if (cursor.isNull(2)) null else cursor.getString(2),
                        kind = ConflictKind.valueOf(cursor.getString(3)),
                        title = cursor.getString(4),
                        remoteTitle = if (cursor.isNull(5)) null else cursor.getString(5),
                        remoteBody = if (cursor.isNull(6)) null else cursor.getString(6),
                        remoteRevision = if (cursor.isNull(7)) null else cursor.getString(7),
                        remoteParagraphId = if (cursor.isNull(8)) null else cursor.getString(8),
                        remoteParagraphRevision = if (cursor.isNull(9)) null else cursor.getString(9),
                        detectedAt = cursor.getString(10),
                    ),
                )
            }
        }
    }

    fun conflict(id: String): SyncConflict? = conflicts().firstOrNull { it.id == id }

    fun putConflict(conflict: SyncConflict) {
        // Only one open conflict is kept per local item.
        db.execSQL("DELETE FROM sync_conflicts WHERE local_id=?", arrayOf(conflict.localId))
        // The stored detected_at is always the current time; conflict.detectedAt is not written.
        // The delete and insert are separate statements, so wrap the call in transaction for them
        // to apply together.
        db.execSQL(
            "INSERT INTO sync_conflicts(id, local_id, remote_id, kind, title, remote_title, remote_body, remote_revision, remote_paragraph_id, remote_paragraph_revision, detected_at) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf(
                conflict.id,
                conflict.localId,
                conflict.remoteId,
                conflict.kind.name,
                conflict.title,
                conflict.remoteTitle,
                conflict.remoteBody,
                conflict.remoteRevision,
                conflict.remoteParagraphId,
                conflict.remoteParagraphRevision,
                nowIso(),
            ),
        )
    }

    fun clearConflict(id: String) {
        db.execSQL("DELETE FROM sync_conflicts WHERE id=?", arrayOf(id))
    }

    fun clearConflictForLocal(localId: String) {
        db.execSQL("DELETE FROM sync_conflicts WHERE local_id=?", arrayOf(localId))
    }

    /**
     * If block throws, setTransactionSuccessful is skipped and endTransaction rolls back every
     * write made inside it. The exception still propagates to the caller.
     */
    fun <T> transaction(block: () -> T): T {
        db.beginTransaction()
        try {
            val result = block()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * IF NOT EXISTS makes this safe to call on every open. A table that already exists keeps
         * its old columns, even if they differ from the ones below.
         */
        internal fun createTables(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS sync_link(
                  id INTEGER PRIMARY KEY CHECK(id=1),
                  local_account TEXT NOT NULL,
                  origin TEXT NOT NULL,
                  account_id TEXT NOT NULL,
                  email TEXT,
                  workspace TEXT,
                  remote_root TEXT NOT NULL,
                  remote_root_title TEXT NOT NULL,
                  created_at TEXT NOT NULL,
                  last_sync_at TEXT,
                  last_result TEXT
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS sync_map(
                  local_id TEXT PRIMARY KEY,
                  remote_id TEXT NOT NULL UNIQUE,
                  local_revision TEXT NOT NULL,
                  remote_revision TEXT NOT NULL,
                  synced_at TEXT NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS sync_conflicts(
                  id TEXT PRIMARY KEY,
                  local_id TEXT NOT NULL,
                  remote_id TEXT,
                  kind TEXT NOT NULL,
                  title TEXT NOT NULL,
                  remote_title TEXT,
                  remote_body TEXT,
                  remote_revision TEXT,
                  remote_paragraph_id TEXT,
                  remote_paragraph_revision TEXT,
                  detected_at TEXT NOT NULL
                )
                """.trimIndent(),
            )
        }

        /**
         * Gives millisecond UTC time with a literal Z, always 24 characters long
         * (4+1+2+1+2+1+2+1+2+1+2+1+3+1). The fixed width is what lets text ordering of these
         * values follow time order.
         */
        private fun nowIso(): String =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(ZoneOffset.UTC)
                .format(Instant.now())
    }
}
