/*
 * Provides a reusable composable lambda that draws the file icon at 34 dp.
 */
package com.cydevik.app.ui.drives

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.cydevik.app.ui.icons.CydevikIcon
import com.cydevik.app.ui.icons.Ic

val fileIconLambda: @Composable () -> Unit = { CydevikIcon(Ic.FILE, size = 34.dp) }
