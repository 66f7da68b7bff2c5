package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Calcule une taille de surface vidéo en [Dp] à partir de la taille du
 * conteneur mesuré en pixels. Retombe sur les tailles de repli si la
 * mesure est invalide (0 ou Int.MAX_VALUE) ou si la densité n'est pas positive.
 */
internal fun fullscreenSurfaceSizeDp(
    containerPx: IntSize,
    density: Density,
    fallbackWidthDp: Int,
    fallbackHeightDp: Int,
): DpSize {
    val widthPx = containerPx.width
    val heightPx = containerPx.height
    val dim = density.density
    // Zero means not yet measured; Int.MAX_VALUE comes from unbounded constraints. Either one, or
    // a non-positive density, would give a meaningless Dp size.
    return if (widthPx <= 0 || heightPx <= 0 || widthPx == Int.MAX_VALUE || heightPx == Int.MAX_VALUE || dim <= 0f) {
        DpSize(fallbackWidthDp.dp, fallbackHeightDp.dp)
    } else {
        // For example, 1920 px at density 2.0 gives 960.dp.
        DpSize(with(density) { widthPx.toDp() }, with(density) { heightPx.toDp() })
    }
}
