package com.obdalia.arengo.sync

/**
 * Merge policy:
 *  - One-sided edits propagate to the other side (push/pull): no conflict.
 *  - Both sides changed since the last sync with differing content → conflict, never auto-resolved.
 *  - Both sides holding the same content → converge.
 *  - Gone on one side only, the other side unchanged since last sync → mirror the delete.
 *  - Gone on one side while the other side changed since last sync → conflict.
 *  - Gone on both sides → unmap.
 */
sealed class Decision {
    /**
     * Neither side moved since the last sync and the content matches, so nothing is written.
     */
    data object Unchanged : Decision()
    /** Both sides converged on the same content; just refresh anchors. */
    data object Converge : Decision()
    /**
     * Each flag marks a field that differs from the workspace copy. At least one is true, since
     * matching content yields Converge instead.
     */
    data class Push(val title: Boolean, val body: Boolean) : Decision()
    data object Pull : Decision()
    /**
     * Also returned when neither side changed but the contents still differ.
     */
    data object Conflict : Decision()
    /** Deleted on the workspace, nothing local pending → move local to trash (mirror). */
    data object TrashLocal : Decision()
    /** Deleted locally, workspace untouched since last sync → move to workspace trash. */
    data object TrashRemote : Decision()
    /** Deleted on the workspace AND here a local change is pending → conflict. */
    data object ConflictRemovedOnWorkspace : Decision()
    /** Deleted here AND changed on the workspace since last sync → conflict. */
    data object ConflictRemovedHere : Decision()
    /** Gone both sides → drop the link. */
    data object Unmap : Decision()
}
