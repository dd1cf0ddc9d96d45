/*
 * Shared palette constants in ARGB hex form. The share card draws with several of them, and
 * surfaceGlass and glassBorder carry a partial alpha byte, so they blend with whatever lies
 * beneath.
 */
package com.alrario.app.ui.theme

import androidx.compose.ui.graphics.Color

// Night-radio palette: deep violet background, cream text, neon accents.
val deepVoid = Color(0xFF0B0714)
val nightPlum = Color(0xFF2A1638)
val surfaceElevated = Color(0xFF1A1026)
val surfaceGlass = Color(0x33FFFFFF)
val glassBorder = Color(0x40E8DDFF)
val creamText = Color(0xFFF6EEDC)
val mutedLavender = Color(0xFFB4A7D0)
val accentViolet = Color(0xFF9B6BFF)
val accentPink = Color(0xFFFF5FA2)
val accentCyan = Color(0xFF4FE3F0)
val goldBright = Color(0xFFFFC857)
val errorCoral = Color(0xFFFF6B6B)
val LiveGreen = Color(0xFF4ADE80)
