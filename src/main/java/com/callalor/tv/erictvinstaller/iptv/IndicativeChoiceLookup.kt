/*
 * Computes channel choices for a match's indicative channel with sportsResultsIndicativeChoices
 * and memoises them per channel name in the shared HashMap. Once cached, a list is returned as is,
 * even if channelIndex or catchupIndex hold different values later.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal class IndicativeChoiceLookup(
    private val indicativeChoiceCache: HashMap<String, List<SportsResultsChannelChoice>>,
    private val channelIndex: MutableState<Map<String, Int>>,
    private val catchupIndex: MutableState<Map<Int, Int>>,
) : (SportsResultsMatch) -> List<SportsResultsChannelChoice> {
    override fun invoke(match: SportsResultsMatch): List<SportsResultsChannelChoice> {
        val channel = match.indicativeChannel
        return indicativeChoiceCache[channel] ?: sportsResultsIndicativeChoices(
            channel, channelIndex.value, catchupIndex.value,
        ).also { indicativeChoiceCache[channel] = it }
    }
}
