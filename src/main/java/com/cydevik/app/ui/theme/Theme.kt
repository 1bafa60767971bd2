/*
 * Picks a palette from the dark-mode flag and provides it through LocalCydevikColors. It also maps
 * the palette into a Material 3 color scheme, so custom and Material components show matching
 * colors. Content must sit inside CydevikTheme to see the light palette.
 */
package com.cydevik.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Both branches map the same fields and differ only in the base scheme. Material roles not set
 * here keep that base's defaults.
 */
private fun CydevikColors.toMaterialScheme(): ColorScheme =
    if (isDark) {
        darkColorScheme(
            primary = accent,
            onPrimary = Color.White,
            background = windowBg,
            onBackground = text,
            surface = sidebarBg,
            onSurface = text,
            surfaceVariant = headerBg,
            onSurfaceVariant = textDim,
            error = danger,
            outline = textDimmer,
        )
    } else {
        lightColorScheme(
            primary = accent,
            onPrimary = Color.White,
            background = windowBg,
            onBackground = text,
            surface = sidebarBg,
            onSurface = text,
            surfaceVariant = headerBg,
            onSurfaceVariant = textDim,
            error = danger,
            outline = textDimmer,
        )
    }

@Composable
fun CydevikTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to the system setting, so passing it explicitly overrides the device
    // mode.
    val colors = if (darkTheme) DarkColors else LightColors
    // The custom colors are provided outside MaterialTheme, so content can read both
    // Cydevik.colors and MaterialTheme.colorScheme, and the two always come from the same
    // palette.
    CompositionLocalProvider(LocalCydevikColors provides colors) {
        // Typography() supplies Material's default type scale.
        MaterialTheme(
            colorScheme = colors.toMaterialScheme(),
            typography = Typography(),
            content = content,
        )
    }
}
