/*
 * Four editor notice values; ordinals follow declaration order, with Saved first.
 */
package com.obdalia.arengo.ui

enum class EditorNotice { Saved, Dirty, Conflict, Missing }
