package com.obdalia.arengo.memory

// A page on the device: its fields, the revisions a write must carry, and the paragraph
// it is rendered from.
data class PageRecord(
    val id: String,
    val title: String,
    val body: String,
    val pageRevision: String,
    val paragraphId: String,
    val paragraphRevision: String,
    val updatedAt: String,
)
