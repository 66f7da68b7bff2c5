/*
 * Holds one player action's id, label and icon, enabled by default.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.graphics.vector.ImageVector

private data class VlcAction(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
)
