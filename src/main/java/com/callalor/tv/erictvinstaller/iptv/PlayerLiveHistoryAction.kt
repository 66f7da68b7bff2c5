/*
 * Pairs an action id with its label and icon, usable only within this file.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.graphics.vector.ImageVector

private data class PlayerLiveHistoryAction(
    val id: String,
    val label: String,
    val icon: ImageVector,
)
