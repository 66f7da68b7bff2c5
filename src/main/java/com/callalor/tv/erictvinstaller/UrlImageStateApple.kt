/*
 * Holds image-load progress; a fresh instance is loading, with a null bitmap, no error and no
 * last-tried URL.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.ui.graphics.ImageBitmap

internal data class UrlImageStateApple(
    val bitmap: ImageBitmap? = null,
    val loading: Boolean = true,
    val error: Boolean = false,
    val lastTriedUrl: String? = null
)
