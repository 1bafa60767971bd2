/*
 * Holds one palette of named UI colors, plus an isDark flag that Theme.kt uses to pick a dark or
 * light Material scheme.
 */
package com.cydevik.app.ui.theme

import androidx.compose.ui.graphics.Color

data class CydevikColors(
    val windowBg: Color,
    val sidebarBg: Color,
    val headerBg: Color,
    val rowHover: Color,
    val rowActive: Color,
    val sep: Color,
    val text: Color,
    val textDim: Color,
    val textDimmer: Color,
    val accent: Color,
    val danger: Color,
    val baitBg: Color,
    val baitText: Color,
    val isDark: Boolean,
)
