/*
 * Tallies the outcomes of one sync run in mutable counters and a failure list, then derives a
 * changed-page total and a summary sentence.
 */
package com.obdalia.arengo.sync

/** Result of one sync run, for the UI. */
class SyncReport {
    var pulled = 0
    var pushed = 0
    var createdLocal = 0
    var createdRemote = 0
    var conflicts = 0
    var trashedLocal = 0
    var trashedRemote = 0
    val failures = ArrayList<String>()
    /**
     * Sums the six create, push, pull and trash counters; conflicts and failures are left out.
     */
    val changed: Int get() = pulled + pushed + createdLocal + createdRemote + trashedLocal + trashedRemote

    fun summary(): String {
        val parts = buildList {
            if (createdRemote > 0) add("$createdRemote uploaded")
            if (createdLocal > 0) add("$createdLocal downloaded")
            if (pushed > 0) add("$pushed sent")
            if (pulled > 0) add("$pulled received")
            if (trashedRemote > 0) add("$trashedRemote removed from the workspace")
            if (trashedLocal > 0) add("$trashedLocal removed here")
            if (conflicts > 0) add("$conflicts to decide")
            if (failures.isNotEmpty()) add("${failures.size} not synced")
        }
        // With every counter zero and no failures, the fixed phrase stands in; e.g. pushed=2,
        // conflicts=1 gives "2 sent, 1 to decide.".
        return if (parts.isEmpty()) "Everything matched." else parts.joinToString(", ") + "."
    }
}
