package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Browser backdrop: an optional background image extended by the bleed
 * margins, overlaid with the horizontal and vertical backdrop gradients.
 */
internal class PosterBrowserBackdrop(
    private val leftBleed: Dp,
    private val rightBleed: Dp,
    private val topBleed: Dp,
    private val bottomBleed: Dp,
    private val backgroundImage: String?
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Every layer shares this size. The box grows by all four bleeds; requiredWidth/Height
        // ignore the parent's constraints and centre the box, and the offset moves it by half the
        // difference, so a 40 dp left bleed draws 40 dp past the left edge.
        val backdropSize = Modifier
            .requiredWidth(maxWidth + leftBleed + rightBleed)
            .requiredHeight(maxHeight + topBleed + bottomBleed)
            .offset(x = (rightBleed - leftBleed) / 2, y = (bottomBleed - topBleed) / 2)
        if (!backgroundImage.isNullOrBlank()) {
            val bgContext = LocalContext.current
            // Keyed on the image URL, so the request is rebuilt only when the image changes, not
            // on every recomposition.
            val bgRequest = remember(backgroundImage) {
                ImageRequest.Builder(bgContext)
                    .data(backgroundImage)
                    .size(960, 540)
                    .allowHardware(true)
                    .crossfade(300)
                    .build()
            }
            AsyncImage(
                model = bgRequest,
                contentDescription = null,
                modifier = backdropSize,
                placeholder = ColorPainter(BACKDROP_PLACEHOLDER),
                contentScale = ContentScale.Crop
            )
        }
        // Gradients are drawn after the image so they sit on top; they still draw when there is no
        // image.
        Box(
            modifier = backdropSize.background(BACKDROP_GRADIENT_HORIZONTAL)
        )
        Box(
            modifier = backdropSize.background(BACKDROP_GRADIENT_VERTICAL)
        )
    }
}
