/*
 * Each outcome is its own subclass: Saved and Conflict carry a page record, Invalid carries a
 * message, and Missing carries nothing.
 */
package com.obdalia.arengo.memory

/** Result of a guarded write. */
sealed class SaveResult {
    data class Saved(val page: PageRecord) : SaveResult()
    data class Conflict(val page: PageRecord) : SaveResult()
    data object Missing : SaveResult()
    data class Invalid(val message: String) : SaveResult()
}
