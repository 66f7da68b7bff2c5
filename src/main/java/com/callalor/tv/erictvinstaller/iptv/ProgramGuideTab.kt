/*
 * Guide tabs, each with a French label and a rounded Material icon for display.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.NightsStay
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.WbCloudy
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each constant's ordinal, so inserting or reordering constants changes
 * their ordinals.
 */
enum class ProgramGuideTab(
    val label: String,
    val icon: ImageVector,
) {
    Direct("En direct", Icons.Rounded.LiveTv),
    Matin("Ce matin", Icons.Rounded.WbSunny),
    ApresMidi("Cet après-midi", Icons.Rounded.WbCloudy),
    Soir("Ce soir", Icons.Rounded.Schedule),
    Nuit("Cette nuit", Icons.Rounded.NightsStay),
    Demain("Demain", Icons.Rounded.Event),
}
