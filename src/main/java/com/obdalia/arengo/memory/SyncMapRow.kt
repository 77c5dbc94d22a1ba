/*
 * Pairs a local id with a remote id, each with its own revision string.
 */
package com.obdalia.arengo.memory

data class SyncMapRow(
    val localId: String,
    val remoteId: String,
    val localRevision: String,
    val remoteRevision: String,
)
