package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

private class ChannelIndexSuffixLookup(
    private val channelIndex: MutableState<Map<String, Int>>,
) : (String) -> Int? {
    /**
     * Exact key lookup, e.g. "FR" reads "FR 1"; null if absent.
     */
    override fun invoke(country: String): Int? = channelIndex.value["$country 1"]
}

/** Repli de [MatchChannelResolver] : la clé suivie de « 1 » (« bein sports » → « bein sports 1 »). */
internal fun fallbackChannelIndexLookup(channelIndex: MutableState<Map<String, Int>>): (String) -> Int? =
    ChannelIndexSuffixLookup(channelIndex)
