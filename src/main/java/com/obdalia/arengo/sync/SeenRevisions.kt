package com.obdalia.arengo.sync

/** The revisions we last synced each side at. */
data class SeenRevisions(
    val pageRevision: String,
    val paragraphRevision: String?,
)
