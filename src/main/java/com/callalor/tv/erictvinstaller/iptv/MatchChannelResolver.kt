package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

/**
 * Retrouve l'id chaîne d'un match à partir des clés de recherche dérivées de
 * son nom de chaîne, avec mise en cache du résultat par nom de chaîne.
 */
internal class MatchChannelResolver(
    private val channelResolveCache: HashMap<String, Int?>,
    private val channelIndexDelegate: MutableState<Map<String, Int>>
) : (SportsResultsMatch) -> Int? {

    override fun invoke(match: SportsResultsMatch): Int? {
        // Blank names return null and are never cached.
        if (match.channelName.isBlank()) return null
        // containsKey rather than a null check, so a cached null (no match) also skips the search.
        if (channelResolveCache.containsKey(match.channelName)) {
            return channelResolveCache[match.channelName]
        }

        val keys = programGuideChannelLookupKeys(match.channelName)
        // Each strategy tries every key before the next strategy runs.
        val channelId = keys.asSequence().mapNotNull(ChannelIndexLookup(channelIndexDelegate)).firstOrNull()
            ?: keys.asSequence().mapNotNull(fallbackChannelIndexLookup(channelIndexDelegate)).firstOrNull()
            ?: keys.asSequence().mapNotNull(lastChannelIndexLookup(channelIndexDelegate)).firstOrNull()
        channelResolveCache[match.channelName] = channelId

        return channelId

    }

}
