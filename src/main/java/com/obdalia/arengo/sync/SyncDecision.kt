package com.obdalia.arengo.sync

/** The pure merge policy — see [Decision] for semantics. */
object SyncDecision {

    /**
     * Either revision moving counts as a change. A null paragraph revision matches only a null
     * seen value, so null to non-null is a change.
     */
    fun changed(side: PageSide, seen: SeenRevisions) =
        side.pageRevision != seen.pageRevision || side.paragraphRevision != seen.paragraphRevision

    fun decide(
        local: PageSide,
        remote: PageSide,
        localSeen: SeenRevisions,
        remoteSeen: SeenRevisions,
    ): Decision {
        val localChanged = changed(local, localSeen)
        val remoteChanged = changed(remote, remoteSeen)

        // Liveness is settled before any title or body comparison, so a deleted side's content is
        // never compared.
        if (!local.alive && !remote.alive) return Decision.Unmap
        if (local.alive && !remote.alive) {
            // Deleted on the workspace: unsynced local edits win a conflict;
            // otherwise mirror the delete into local trash.
            return if (localChanged) Decision.ConflictRemovedOnWorkspace else Decision.TrashLocal
        }
        // Only reached with the workspace side alive, because both other deletion cases returned
        // above.
        if (!local.alive) {
            // Deleted here: conflict if the workspace moved on since last sync,
            // otherwise honor the local delete.
            return if (remoteChanged) Decision.ConflictRemovedHere else Decision.TrashRemote
        }

        // Exact string equality, so any whitespace difference counts as diverged content.
        val contentEqual = local.title == remote.title && local.body == remote.body

        return when {
            localChanged && remoteChanged ->
                if (contentEqual) Decision.Converge else Decision.Conflict
            localChanged -> {
                if (contentEqual) Decision.Converge
                else Decision.Push(title = local.title != remote.title, body = local.body != remote.body)
            }
            remoteChanged -> if (contentEqual) Decision.Converge else Decision.Pull
            // No side changed since last sync, yet the content has diverged: let the user look.
            contentEqual -> Decision.Unchanged
            else -> Decision.Conflict
        }
    }
}
