/*
 * Routes the outcome of one session play call: a success configures scaling and audio, and a
 * thrown error goes to the failure path. Results from a superseded generation, or from an attempt
 * already marked failed, are dropped before either branch runs. All shared state comes in as
 * parameters, so the caller owns it.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlin.jvm.internal.Ref
import org.videolan.libvlc.MediaPlayer

internal fun handleTrailerPlayResult(
    currentGeneration: Int,
    playResult: Result<Boolean>,
    playbackGeneration: MutableState<Int>,
    failed: MutableState<Boolean>,
    player: MediaPlayer,
    isMuted: MutableState<Boolean>,
    lastSelectedAudioTrackId: AtomicReference<String?>,
    scope: CoroutineScope,
    trailerAudioDispatcher: ExecutorCoroutineDispatcher,
    session: VlcPlaybackSession,
    onPlaybackUnavailable: () -> Unit,
    renderedFirstFrame: MutableState<Boolean>,
    exitPrepared: AtomicBoolean,
    legacyMiBoxPreRemovalSettled: AtomicBoolean,
    sources: List<String>,
    playSource: Ref.ObjectRef<(Int) -> Unit>,
    activeSourceIndex: MutableState<Int>
) {
    // Ignore results from a superseded or already failed playback attempt.
    if (playbackGeneration.value != currentGeneration || failed.value) return

    // On success, the video scale is set to best-fit the surface. Mute state, the last selected
    // audio track id and the audio dispatcher are then handed to applyAudioState. The Boolean
    // inside the result is not examined.
    if (playResult.isSuccess) {
        player.videoScale = MediaPlayer.ScaleType.SURFACE_BEST_FIT
        applyAudioState(
            muted = isMuted,
            lastSelectedAudioTrackId = lastSelectedAudioTrackId,
            player = player,
            scope = scope,
            trailerAudioDispatcher = trailerAudioDispatcher,
            session = session
        )
    }

    // Only an exception reaches handlePlaybackFailure, which also receives the source list,
    // playSource and activeSourceIndex.
    playResult.exceptionOrNull()?.let {
        handlePlaybackFailure(
            onPlaybackUnavailable = onPlaybackUnavailable,
            renderedFirstFrame = renderedFirstFrame,
            exitPrepared = exitPrepared,
            legacyMiBoxPreRemovalSettled = legacyMiBoxPreRemovalSettled,
            session = session,
            failed = failed,
            sources = sources,
            playSource = playSource,
            activeSourceIndex = activeSourceIndex
        )
    }
}
