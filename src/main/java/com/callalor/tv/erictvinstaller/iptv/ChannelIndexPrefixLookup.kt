package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

private class ChannelIndexPrefixLookup(
    private val channelIndex: MutableState<Map<String, Int>>,
) : (String) -> Int? {
    /**
     * For keys "FR 2" and "FR 24", "FR 2" wins; equal lengths keep the first in map iteration
     * order; null when no key matches.
     */
    override fun invoke(country: String): Int? =
        // Clé la plus courte commençant par ce préfixe suivi d'un espace.
        channelIndex.value
            .entries.filter { (key, _) -> key.startsWith("$country ") }
            .minByOrNull { (key, _) -> key.length }
            ?.value
}

/** Dernier recours de [MatchChannelResolver] : la plus courte clé qui commence par la clé suivie d'un espace. */
internal fun lastChannelIndexLookup(channelIndex: MutableState<Map<String, Int>>): (String) -> Int? =
    ChannelIndexPrefixLookup(channelIndex)
