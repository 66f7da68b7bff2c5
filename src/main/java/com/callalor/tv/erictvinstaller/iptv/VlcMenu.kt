/*
 * Groups a string id, a display label and a Compose vector icon.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.graphics.vector.ImageVector

private data class VlcMenu(
    val id: String,
    val label: String,
    val icon: ImageVector,
)
