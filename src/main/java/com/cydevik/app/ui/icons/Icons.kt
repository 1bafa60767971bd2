/*
 * Builds a Coil request for the named SVG in the app's icons assets and draws it scaled to fit a
 * square of the given size, 24 dp by default.
 */
package com.cydevik.app.ui.icons

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Renders a named SVG from [Ic] out of the app's assets using Coil's
 * `AsyncImage`.
 */
@Composable
fun CydevikIcon(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) {
    val context = LocalContext.current
    val request = ImageRequest.Builder(context)
        .data("file:///android_asset/icons/$name.svg")
        .build()
    // The icon name doubles as the accessibility description.
    AsyncImage(
        model = request,
        contentDescription = name,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}
