/*
 * Builds the catch-up program to play from a chosen offset, and opens a channel's replay page. The
 * page load clears old state, then fills it in a coroutine via loadAndApplyTvReplayPage. A
 * generation counter makes sure only the newest request writes its result.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Moves a program's start forward by the requested offset. For example, startMs 1000 with an
 * offset of 60000 gives startMs 61000. startRaw is recomputed by XtreamServerClock.shiftWallRaw,
 * and endRaw is dropped.
 */
internal fun replayProgramForRequestedStart(
    program: XtreamCatchupProgram,
    requestedStartPositionMs: Long,
    serverZone: TimeZone? = null
): XtreamCatchupProgram {
    // An offset of zero or less returns the same program object unchanged.
    if (requestedStartPositionMs <= 0L) return program

    return program.copy(
        startMs = program.startMs + requestedStartPositionMs,
        startRaw = XtreamServerClock.shiftWallRaw(
            program.startRaw,
            program.startMs,
            requestedStartPositionMs,
            serverZone
        ),
        endRaw = null
    )
}

/** Page replay d'une chaîne TV : chargement des programmes rattrapables du portail. */
internal class AppRootReplayActions(
    val playbackState: AppRootPlaybackUiState,
    private val scope: CoroutineScope,
    private val xtreamApiState: MutableState<XtreamApi?>,
) {
    /** Ouvre la page replay de [stream] ; seule la dernière demande applique son résultat. */
    fun openTvReplayPage(stream: XtreamStream) {
        val api = xtreamApiState.value ?: return
        // The counter is raised before the token is read, so each call gets its own token for the
        // loader to compare.
        playbackState.tvReplayLoadGeneration += 1
        val replayLoadToken = playbackState.tvReplayLoadGeneration
        playbackState.tvReplayChannel = stream
        playbackState.tvReplayLoading = true
        playbackState.tvReplayError = null
        // Old day groups are emptied so a previous channel's list is not shown while loading.
        playbackState.tvReplayDayGroups = emptyList()
        scope.launch { loadAndApplyTvReplayPage(replayLoadToken, stream.id, api, stream) }
    }
}
