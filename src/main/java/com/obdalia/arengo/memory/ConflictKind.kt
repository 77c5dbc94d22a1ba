/*
 * Lists three conflict kinds, each a bare constant carrying no data.
 */
package com.obdalia.arengo.memory

enum class ConflictKind {
    ChangedBoth,

    RemovedOnWorkspace,

    RemovedHere,
}
