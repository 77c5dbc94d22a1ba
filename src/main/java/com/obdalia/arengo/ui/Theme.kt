/*
 * Defines named Compose colours for shared use; writing is plain white, the others fixed ARGB
 * values.
 */
package com.obdalia.arengo.ui

import androidx.compose.ui.graphics.Color

val ground = Color(0xFFF3F3F2)
val panel = Color(0xFFF7F7F6)
val writing = Color.White
val ink = Color(0xFF1C1C1A)
val muted = Color(0xFF6B6B66)
val line = Color(0xFFE4E4E0)
val accent = Color(0xFF234B3A)
val accentSoft = Color(0xFFE6EFEA)
