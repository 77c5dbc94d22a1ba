package com.obdalia.arengo.memory

// Inputs to editing a page: its fields and the two revisions.
data class PageEdit(
    val id: String,
    val title: String,
    val body: String,
    val pageRevision: String,
    val paragraphId: String,
    val paragraphRevision: String,
)
