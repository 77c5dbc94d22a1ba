package com.obdalia.arengo.ui

import androidx.compose.ui.graphics.Color

/**
 * ARGB hex literals. The leading FF byte means fully opaque.
 */
val Ground = Color(0xFFF3F3F2)
val Panel = Color(0xFFF7F7F6)
val Writing = Color.White
val Ink = Color(0xFF1C1C1A)
val Muted = Color(0xFF6B6B66)
val Line = Color(0xFFE4E4E0)
val Accent = Color(0xFF234B3A)
val AccentSoft = Color(0xFFE6EFEA)
