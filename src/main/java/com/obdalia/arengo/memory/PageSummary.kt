package com.obdalia.arengo.memory

// A page as a list shows it: its id, title, a short excerpt and when it was last updated.
data class PageSummary(
    val id: String,
    val title: String,
    val excerpt: String,
    val updatedAt: String,
)
