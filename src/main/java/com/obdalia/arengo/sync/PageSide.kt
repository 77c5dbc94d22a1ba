package com.obdalia.arengo.sync

/** A snapshot of one side of a mapped page. */
data class PageSide(
    val alive: Boolean,
    val title: String,
    val body: String,
    val pageRevision: String,
    val paragraphRevision: String?,
)
