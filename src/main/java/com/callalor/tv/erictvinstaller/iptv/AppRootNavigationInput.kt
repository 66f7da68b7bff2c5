package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Applique les raccourcis D-pad de la navigation racine et indique
 * si l'événement a été consommé.
 */
fun handleRootNavigationInput(
    event: KeyEvent,
    dpadEnabled: Boolean,
    section: Section,
    paneDepth: Int,
    threePaneSection: Boolean,
    onStepLeft: () -> Unit
): Boolean {
    // Only key release is handled, so one press triggers one step.
    if (!dpadEnabled || event.type != KeyEventType.KeyUp) return false

    return when (event.key) {
        Key.DirectionLeft -> when {
            // These sections never consume Left.
            section == Section.SEARCH -> false
            section == Section.SETTINGS -> false
            section == Section.HOME -> false
            section == Section.PROGRAMS_TV -> false
            section == Section.SPORTS_RESULTS -> false
            section == Section.TV && paneDepth == 1 -> {
                onStepLeft()
                true
            }

            // At depth 0 the TV and radio lists take Left themselves (the channel list back to its sidebar).
            paneDepth == 0 && (section == Section.RADIO || section == Section.TV) -> false
            // At depth 0, VOD and SERIES pass Left on.
            paneDepth == 0 && threePaneSection && section != Section.TV && section != Section.RADIO -> false
            else -> {
                onStepLeft()
                true
            }
        }

        // Right is never consumed here.
        Key.DirectionRight -> false

        else -> false
    }
}
