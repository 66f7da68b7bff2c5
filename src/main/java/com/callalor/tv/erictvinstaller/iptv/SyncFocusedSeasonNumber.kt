/*
 * Copies the selected season number into the focused-season state unconditionally.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState

internal fun syncFocusedSeasonNumber(
    selectedSeason: Int,
    focusedSeasonNumber: MutableIntState
) {
    focusedSeasonNumber.intValue = selectedSeason
}
