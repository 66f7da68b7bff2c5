/*
 * Decides whether a finished match can be replayed from catch-up archives. The deepest archive
 * among the match's related channels is computed once per channel name and cached. It is then
 * compared with the depth of the given channel, and the larger of the two is checked against the
 * match's three-hour window.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

/**
 * Indique si des archives sont disponibles pour le match, sur sa chaîne ou
 * sur l'une des chaînes de la même famille.
 */
internal class ReplayAvailabilityCheck(
    private val familyDaysCache: HashMap<String, Int?>,
    private val channelIndexDelegate: MutableState<Map<String, Int>>,
    private val catchupIndexDelegate: MutableState<Map<Int, Int>>
) : (SportsResultsMatch, Int) -> Boolean {

    override fun invoke(match: SportsResultsMatch, channelId: Int): Boolean {
        // The cache is keyed by channel name only, so a later call for the same name with another
        // channelId reuses the first result. A stored null also counts as cached.
        if (!familyDaysCache.containsKey(match.channelName)) {
            familyDaysCache[match.channelName] = sportsResultsFamilyStreamIds(
                    anchorChannelName = match.channelName,
                    anchorChannelId = channelId,
                    channelIndex = channelIndexDelegate.value,
                    catchupIndex = catchupIndexDelegate.value
                )
                .mapNotNull { streamId -> catchupIndexDelegate.value[streamId] }
                .maxOrNull()
        }

        // Example: a channel depth of 3 and a family depth of 7 give 7 days. If both are missing,
        // days is null and the result is false.
        val days = listOfNotNull(
            catchupIndexDelegate.value[channelId],
            familyDaysCache[match.channelName]
        ).maxOrNull()

        // Both times are read once, so every check below uses the same instant. A depth of zero or
        // less reaches programGuideReplayAvailable as null catchupDays.
        val startMs = match.startMs
        val nowMs = System.currentTimeMillis()
        // Le match est considéré terminé trois heures après son début.
        return days != null &&
            startMs != null &&
            nowMs >= startMs + 10_800_000L &&
            programGuideReplayAvailable(
                hasCatchupMapping = true,
                catchupDays = days.takeIf { it > 0 },
                programStartMs = startMs,
                programStopMs = minOf(startMs + 10_800_000L, nowMs),
                nowMs = nowMs
            )

    }

}
