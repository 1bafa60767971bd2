package com.cydevik.app.ui.settings

import androidx.compose.runtime.Composable

/**
 * Holds one shared instance of this composable lambda, so it is not rebuilt on each recomposition.
 */
internal val `lambda-1282582992`: @Composable () -> Unit = { LanguageDropdown() }
