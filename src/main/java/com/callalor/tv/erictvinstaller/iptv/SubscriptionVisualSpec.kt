/*
 * Pairs a vector icon with a list of colors that are used together to style a subscription.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class SubscriptionVisualSpec(
    val icon: ImageVector,
    val colors: List<Color>
)
