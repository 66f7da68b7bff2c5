/*
 * Each match click launches a coroutine that loads the standings for the section's competition. It
 * publishes the table to standingsOpen only if the table covers the clicked match. The last load
 * argument is true only while no sports video is playing. Load errors other than cancellation
 * become null and leave standingsOpen unchanged, and a table that does not cover the match is only
 * logged.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StandingsMatchClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val section: SportsResultsSection,
    private val standingsOpen: MutableState<SportsResultsStandingsTable?>,
) : (SportsResultsMatch) -> Unit {
    override fun invoke(match: SportsResultsMatch) {
        scope.launch {
            val standings = try {
                SportsResultsStandingsStore.load(
                    context,
                    section.competitionSlug,
                    !isSportsVideoPlaybackActive(),
                ) as SportsResultsStandingsTable?
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine rather than being
                // caught by the Throwable branch below.
                throw e
            } catch (e: Throwable) {
                null
            }
            // Garde-fou : n'ouvrir que si le classement couvre le match cliqué, sinon
            // ne rien afficher est préférable à un classement faux.
            if (standings != null && sportsResultsStandingsCoversMatch(standings, match)) {
                standingsOpen.value = standings
            } else if (standings != null) {
                Log.i(
                    "EricTV.SportGuide",
                    "classement: ECARTE cg=${section.competitionSlug} match=${match.home.name} / ${match.away.name}",
                )
            }
        }
    }
}
