/*
 * Applies the result of one playback start attempt. Results from an older generation, or results
 * that arrive after a failure, are dropped. On success it records whether the launch was accepted.
 * On failure it passes the shared playback state to handleFailure with the launch-refused reason.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicBoolean

private class PlaybackStartCallback(
    private val currentGeneration: Int,
    private val result: Result<Boolean>,
    private val launchAccepted: AtomicBoolean,
    private val playbackGeneration: MutableState<Int>,
    private val failed: MutableState<Boolean>,
    private val exitPrepared: AtomicBoolean,
    private val stoppedForLifecyclePause: AtomicBoolean,
    private val session: VlcPlaybackSession,
    private val renderedFirstFrame: MutableState<Boolean>,
    private val currentOnEngineFallback: State<() -> Unit>,
    private val currentOnPlaybackUnavailable: State<() -> Unit>,
) {
    operator fun invoke() {
        // Ignore results from a superseded playback attempt or after a failure.
        if (playbackGeneration.value != currentGeneration ||
            failed.value
        ) {
            return
        }
        // A success holding false is still a success: it only stores false and does not call
        // handleFailure.
        result.onSuccess { accepted ->
            launchAccepted.set(accepted)
        }.onFailure {
            handleFailure(
                exitPrepared,
                stoppedForLifecyclePause,
                session,
                failed,
                renderedFirstFrame,
                currentOnEngineFallback,
                currentOnPlaybackUnavailable,
                InlineTrailerAndroidFailure.LAUNCH_REFUSED,
            )
        }
    }
}
