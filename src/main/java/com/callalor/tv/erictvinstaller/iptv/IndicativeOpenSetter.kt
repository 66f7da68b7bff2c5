/*
 * Stores a match and its channel choices as one pair in the indicativeOpen state, replacing
 * whatever pair it held before.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class IndicativeOpenSetter(
    private val indicativeOpen: MutableState<Pair<SportsResultsMatch, List<SportsResultsChannelChoice>>?>,
) : (SportsResultsMatch, List<SportsResultsChannelChoice>) -> Unit {
    override fun invoke(match: SportsResultsMatch, choices: List<SportsResultsChannelChoice>) {
        indicativeOpen.value = match to choices
    }
}
