/*
 * Lists the three outcomes a remove operation can report.
 */
package com.obdalia.arengo.memory

enum class RemoveResult { Removed, Conflict, Missing }
