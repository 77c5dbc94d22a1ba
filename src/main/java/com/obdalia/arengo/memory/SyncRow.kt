/*
 * Holds one synced item's fields as strings, with a nullable parent id and a deletion flag.
 */
package com.obdalia.arengo.memory

data class SyncRow(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val parentId: String?,
    val position: String,
    val revision: String,
    val updatedAt: String,
    val deleted: Boolean,
)
