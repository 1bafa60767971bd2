/*
 * Keeps fixed layout sizes in dp and font sizes in sp, so that screens share one spacing and type
 * scale.
 */
package com.cydevik.app.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object Dimens {
    val headerHeight = 54.dp
    val statusBarHeight = 34.dp
    val rowHeight = 44.dp
    val driveRowVPad = 7.dp
    val rowRadius = 8.dp
    val cardRadius = 14.dp
    val iconBtn = 40.dp
    val gutter = 16.dp

    val fontCaption = 12.sp
    val fontSecondary = 13.sp
    val fontBody = 14.sp
    val fontHeading = 16.sp
    val fontBrand = 20.sp
}
