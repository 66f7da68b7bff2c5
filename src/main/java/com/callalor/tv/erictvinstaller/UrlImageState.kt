/*
 * Holds one image load's state; the defaults mean loading has begun and no bitmap exists yet.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.ui.graphics.ImageBitmap

internal data class UrlImageState(
    val bitmap: ImageBitmap? = null,
    val loading: Boolean = true,
    val error: Boolean = false,
    val lastTriedUrl: String? = null
)
