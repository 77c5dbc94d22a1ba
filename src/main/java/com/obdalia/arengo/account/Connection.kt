/*
 * Holds the seven states of the account connection in a sealed class, so an exhaustive when over
 * Connection must handle each one. The three data objects carry no fields.
 */
package com.obdalia.arengo.account

/**
 * The state of this device's connection to its account.
 */
sealed class Connection {
    data object Checking : Connection()
    data class Connected(
        val accountId: String?,
        val email: String?,
        val workspace: String?,
        val reached: Boolean,
    ) : Connection()
    data class Approving(val code: String, val approveUrl: String, val expiresAt: String) : Connection()
    data class Waiting(val message: String) : Connection()
    data class SignedOut(val message: String) : Connection()
    data object LocalOnly : Connection()
    data object Starting : Connection()
}
