/*
 * Starts one trailer source on the calling coroutine's context, then switches to the main
 * dispatcher to process the outcome. The session play call is wrapped in runCatching, so a thrown
 * error becomes a failed Result instead of escaping. handleTrailerPlayResult then decides, on the
 * main thread, whether that result still applies to the current generation. Nothing is played when
 * the exit policy refuses.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.videolan.libvlc.MediaPlayer

internal suspend fun launchTrailerPlayback(
    exitPrepared: AtomicBoolean,
    session: VlcPlaybackSession,
    source: String,
    trailerHttpHeaders: Map<String, String>,
    useHardwareTrailerDecoding: Boolean,
    currentGeneration: Int,
    playbackGeneration: MutableState<Int>,
    failed: MutableState<Boolean>,
    player: MediaPlayer,
    isMuted: MutableState<Boolean>,
    lastSelectedAudioTrackId: AtomicReference<String?>,
    scope: CoroutineScope,
    trailerAudioDispatcher: ExecutorCoroutineDispatcher,
    onPlaybackUnavailable: () -> Unit,
    renderedFirstFrame: MutableState<Boolean>,
    legacyMiBoxPreRemovalSettled: AtomicBoolean,
    sources: List<String>,
    playSource: Ref.ObjectRef<(Int) -> Unit>,
    activeSourceIndex: MutableState<Int>
) {
    // The exit flag is read only once here, so an exit prepared while play is running is not
    // rechecked in this function.
    if (!InlineTrailerExitPolicy.mayLaunch(exitPrepared.get())) return
    val playResult = runCatching {
        session.play(
            source,
            trailerHttpHeaders,
            useHardwareTrailerDecoding
        )
    }
    // Main.immediate skips re-dispatching when already on the main thread, and the MutableState
    // writes in the handler happen there.
    withContext(Dispatchers.Main.immediate) {
        handleTrailerPlayResult(
            currentGeneration = currentGeneration,
            playResult = playResult,
            playbackGeneration = playbackGeneration,
            failed = failed,
            player = player,
            isMuted = isMuted,
            lastSelectedAudioTrackId = lastSelectedAudioTrackId,
            scope = scope,
            trailerAudioDispatcher = trailerAudioDispatcher,
            session = session,
            onPlaybackUnavailable = onPlaybackUnavailable,
            renderedFirstFrame = renderedFirstFrame,
            exitPrepared = exitPrepared,
            legacyMiBoxPreRemovalSettled = legacyMiBoxPreRemovalSettled,
            sources = sources,
            playSource = playSource,
            activeSourceIndex = activeSourceIndex
        )
    }
}
