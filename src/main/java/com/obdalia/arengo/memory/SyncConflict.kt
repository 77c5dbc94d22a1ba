/*
 * Immutable record of one sync conflict: the local id, kind, title and detection time are always
 * present, while every remote-side field, remoteId included, is nullable.
 */
package com.obdalia.arengo.memory

data class SyncConflict(
    val id: String,
    val localId: String,
    val remoteId: String?,
    val kind: ConflictKind,
    val title: String,
    val remoteTitle: String?,
    val remoteBody: String?,
    val remoteRevision: String?,
    val remoteParagraphId: String?,
    val remoteParagraphRevision: String?,
    val detectedAt: String,
)
