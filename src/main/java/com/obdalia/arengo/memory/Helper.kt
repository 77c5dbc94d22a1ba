package com.obdalia.arengo.memory

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

// Creates the local schema: the memory records and the sync tables.
internal class Helper(context: Context, file: File) :
    SQLiteOpenHelper(context, file.absolutePath, null, 2) {

    override fun onCreate(db: SQLiteDatabase) {
        createRecords(db)
        // Runs only for a new database file, which gets both the records and the sync tables at
        // version 2.
        SyncStore.createTables(db)
    }

    // Version 2 added the sync tables; an upgrade only adds them.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Existing version 1 files skip onCreate and already have memory_records, so only the sync
        // tables are created here.
        if (oldVersion < 2) {
            SyncStore.createTables(db)
        }
    }

    private fun createRecords(db: SQLiteDatabase) {
        // data, props and tags are stored as JSON text; position is an order key as TEXT.
        db.execSQL("""CREATE TABLE memory_records(
  seq INTEGER PRIMARY KEY,
  id TEXT NOT NULL UNIQUE,
  account_id TEXT NOT NULL,
  type TEXT NOT NULL,
  title TEXT NOT NULL DEFAULT '',
  body TEXT NOT NULL DEFAULT '',
  data TEXT NOT NULL DEFAULT '{}',
  props TEXT NOT NULL DEFAULT '{}',
  tags TEXT NOT NULL DEFAULT '[]',
  parent_id TEXT,
  position TEXT NOT NULL,
  blob_id TEXT,
  revision TEXT NOT NULL,
  created_at TEXT NOT NULL,
  updated_at TEXT NOT NULL,
  created_by TEXT NOT NULL,
  updated_by TEXT NOT NULL,
  deleted_at TEXT,
  trashed_with TEXT,
  forked_from TEXT,
  forked_at INTEGER
)""")
        // Serves listing a parent's children in position order.
        db.execSQL("CREATE INDEX memory_records_parent ON memory_records(parent_id, position)")
        // Serves filtering by account and type with results ordered by updated_at.
        db.execSQL("CREATE INDEX memory_records_account ON memory_records(account_id, type, updated_at)")
    }
}
