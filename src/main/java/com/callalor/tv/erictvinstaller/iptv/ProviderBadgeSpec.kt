/*
 * Holds a badge's text and colours: content defaults to white, and the border to the background
 * colour at 0.92 alpha.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.graphics.Color

internal data class ProviderBadgeSpec(
    val displayText: String,
    val backgroundColor: Color,
    val contentColor: Color = Color.White,
    val borderColor: Color = backgroundColor.copy(alpha = 0.92f),
)
