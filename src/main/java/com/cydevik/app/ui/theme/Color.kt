/*
 * Holds the dark and light palettes and the static composition local that carries one of them.
 * CydevikTheme provides that local, so readers outside any theme get DarkColors.
 */
package com.cydevik.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Both palettes take these private accent, danger and bait colors, so those entries match in each
 * mode.
 */
private val Accent = Color(0xFF3584E4)
private val Danger = Color(0xFFE01B24)
private val BaitBg = Color(0xFFF5C211)
private val BaitText = Color(0xFF3D2600)

/**
 * The hover, active, separator and dim text colors are translucent white. For example, alpha 0x0F
 * is 15 of 255, about 6%, so each one tints the surface beneath it.
 */
val DarkColors =
    CydevikColors(
        windowBg = Color(0xFF1C1C1E),
        sidebarBg = Color(0xFF282829),
        headerBg = Color(0xFF2C2C2E),
        rowHover = Color(0x0FFFFFFF),
        rowActive = Color(0x1AFFFFFF),
        sep = Color(0x14FFFFFF),
        text = Color(0xFFFFFFFF),
        textDim = Color(0x8CFFFFFF),
        textDimmer = Color(0x61FFFFFF),
        accent = Accent,
        danger = Danger,
        baitBg = BaitBg,
        baitText = BaitText,
        isDark = true,
    )

/**
 * The translucent overlays here are black instead of white.
 */
val LightColors =
    CydevikColors(
        windowBg = Color(0xFFFAFAFB),
        sidebarBg = Color(0xFFEBEBED),
        headerBg = Color(0xFFF6F6F8),
        rowHover = Color(0x0D000000),
        rowActive = Color(0x17000000),
        sep = Color(0x1A000000),
        text = Color(0xFF1D1D1F),
        textDim = Color(0x8C000000),
        textDimmer = Color(0x66000000),
        accent = Accent,
        danger = Danger,
        baitBg = BaitBg,
        baitText = BaitText,
        isDark = false,
    )

/**
 * Static local: changing the provided palette recomposes the whole provided subtree. Dark is the
 * default when no CydevikTheme is above the reader.
 */
val LocalCydevikColors = staticCompositionLocalOf { DarkColors }
