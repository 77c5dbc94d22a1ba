/*
 * Immutable record tying an account and origin to a remote root; email, workspace and the
 * last-sync fields are nullable.
 */
package com.obdalia.arengo.memory

data class SyncLink(
    val origin: String,
    val accountId: String,
    val email: String?,
    val workspace: String?,
    val remoteRoot: String,
    val remoteRootTitle: String,
    val createdAt: String,
    val lastSyncAt: String?,
    val lastResult: String?,
)
