package com.obdalia.arengo.account

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

// Persists the signed-in session as one json file in app-private storage, so it survives
// an app restart.
class SessionStore(context: Context) {
    private val dir = File(context.filesDir, "account")
    private val file = File(dir, "session.json")

    fun load(): ClientSession? =
        if (!file.isFile) null
        else try {
            ClientSession.fromJson(JSONObject(file.readText(Charsets.UTF_8)))
        } catch (e: IOException) {
            // A torn or unreadable file is treated as signed out rather than crashing.
            null
        } catch (e: JSONException) {
            null
        }

    // Write a sibling temp file, fsync it, then atomically replace the live file, so a
    // crash mid-save cannot leave a torn session.
    @Throws(IOException::class)
    fun save(session: ClientSession) {
        // The isDirectory check comes first because mkdirs returns false when the folder already
        // exists.
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IOException("The session folder could not be created.")
        }
        val tmp = File(dir, "session.json.tmp")
        FileOutputStream(tmp).use { stream ->
            stream.write(session.toJson().toString().toByteArray(Charsets.UTF_8))
            // Syncing data and metadata before the move ensures the renamed file already holds the
            // full content.
            stream.channel.force(true)
        }
        try {
            Files.move(tmp.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING)
        } catch (e: IOException) {
            // A failed move leaves the previous live file untouched; only the temp copy is
            // removed.
            tmp.delete()
            throw IOException("The session could not be stored.", e)
        }
    }

    fun clear() {
        // A temp file left by an interrupted save is removed too; deleting a missing file is a
        // no-op.
        File(dir, "session.json.tmp").delete()
        file.delete()
    }
}
