package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Lancement du replay d'un match de sports : résout la chaîne du match,
// récupère côté IO les streams de la même famille (même catégorie), puis
// ouvre le lecteur en replay.
internal class SportsReplayLauncher(
    private val scope: CoroutineScope,
    private val streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    private val onOpenReplay: (XtreamStream, XtreamCatchupProgram, SportsResultsMatch, List<XtreamStream>) -> Unit,
    private val catalogDao: IptvDao,
    private val channelIndex: MutableState<Map<String, Int>?>,
    private val catchupIndex: MutableState<Map<Int, Int>?>,
) : (SportsResultsMatch, Int) -> Unit {
    override fun invoke(match: SportsResultsMatch, streamId: Int) {
        // Without a start time there is nothing to replay, so no coroutine is launched.
        val startMs = match.startMs ?: return
        scope.launch {
            val streamEntity = withContext(Dispatchers.IO) {
                // An unknown stream id ends the coroutine silently, and the player is not opened.
                catalogDao.getStreamById("LIVE", streamId)
            } ?: return@launch
            val stream = streamEntityToXtream(ContentType.LIVE, streamEntity)
            // Les erreurs de résolution des streams de la famille donnent une liste vide.
            val libraryFallbacks = withContext(Dispatchers.IO) {
                runCatching {
                    // Each id lookup is also wrapped, so one failing lookup drops only that
                    // stream. Only streams in the match channel's category are kept.
                    sportsResultsFamilyStreamIds(
                        streamEntity.name,
                        streamId,
                        channelIndex.value,
                        catchupIndex.value,
                    ).mapNotNull { id ->
                        runCatching { catalogDao.getStreamById("LIVE", id) }.getOrNull()
                    }.filter { it.categoryId == streamEntity.categoryId }
                        .map { streamEntityToXtream(ContentType.LIVE, it) }
                }.getOrDefault(emptyList())
            }
            // Durée supposée d'un match : 3 heures.
            val program = XtreamCatchupProgram(
                "sports_results:${stream.id}:$startMs",
                match.title.takeIf { it.isNotBlank() } ?: match.home.name,
                null,
                startMs,
                startMs + 10_800_000L,
                true,
                false,
            )
            // Called after both IO steps return, on the scope's own dispatcher.
            onOpenReplay(stream, program, match, libraryFallbacks)
        }
    }
}
