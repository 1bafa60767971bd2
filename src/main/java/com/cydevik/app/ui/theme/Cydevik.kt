package com.cydevik.app.ui.theme

import androidx.compose.runtime.Composable

object Cydevik {
    val colors: CydevikColors
        /**
         * Reads the palette from the nearest CydevikTheme, falling back to DarkColors when there
         * is none.
         */
        @Composable get() = LocalCydevikColors.current
}
