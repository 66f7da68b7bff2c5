/*
 * Relaunches the live TV preview after the network returns, when that preview has stalled. A chain
 * of early returns checks three things in turn: the policy switches, that the TV section is shown
 * with nothing playing full screen while the app is in the foreground, and the minimum interval
 * stamped in the shared lastRestoreActionAtMs. Only after all of them does it clear the pending
 * underrun state and restart the active source.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Réseau revenu ([reason] : onAvailable ou validated) : relance l'aperçu live en cours s'il ne joue
 * plus, est marqué indisponible ou reste en sous-alimentation, au plus une fois par
 * [SharedLiveSimplePolicy.NETWORK_RESTORE_MIN_INTERVAL_MS]. La relance remplace la confirmation de
 * sous-alimentation en attente.
 */
internal fun onNetworkRestoredOnMain(
    playbackState: AppRootPlaybackUiState,
    lastRestoreActionAtMs: Ref.LongRef,
    livePreviewState: MutableState<LivePreviewState?>,
    sectionState: MutableState<Section>,
    playingState: MutableState<PlayingItem?>,
    underrunConfirmJob: Ref.ObjectRef<Job?>,
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    currentSharedLiveActions: State<AppRootSharedLiveActions>,
    reason: String
) {
    if (!SharedLiveSimplePolicy.NETWORK_RESTORE_RELAUNCH_ENABLED) return
    if (reason == "validated" && !SharedLiveSimplePolicy.NETWORK_RESTORE_ON_VALIDATED_TRANSITION) return
    val preview = livePreviewState.value ?: return
    if (sectionState.value != Section.TV || playingState.value != null || !playbackState.appPlaybackInForeground) return
    val now = SystemClock.elapsedRealtime()
    // elapsedRealtime is unaffected by wall-clock changes. Because the stamp is shared across
    // calls, an onAvailable followed by a validated event inside the interval gives a single
    // relaunch.
    if (now - lastRestoreActionAtMs.element < SharedLiveSimplePolicy.NETWORK_RESTORE_MIN_INTERVAL_MS) return
    val actions = currentSharedLiveActions.value
    val underrun = playbackState.sharedLiveBufferingZeroActive && SharedLiveSimplePolicy.NETWORK_RESTORE_RELAUNCH_ON_UNDERRUN
    // A session that still reports playing is left alone unless it sits in underrun, when that
    // policy allows it, or has been marked finally unavailable.
    if (actions.sharedLiveSession.peekIsPlaying() && !underrun && !playbackState.sharedLiveFinalUnavailable) return
    lastRestoreActionAtMs.element = now
    // The stamp is written before relaunching, and the pending confirmation job is cancelled so it
    // cannot run against the fresh playback.
    underrunConfirmJob.element?.cancel()
    underrunConfirmJob.element = null
    playbackState.sharedLiveFinalUnavailable = false
    Log.i(SharedLiveSimplePolicy.NETWORK_RESTORE_LOG_TAG, "NETWORK_RESTORE relance stream=${preview.streamId} raison=$reason")
    actions.playSharedLiveSource(preview, playbackState.sharedLiveActiveSourceIndex, restartPlayback = true)
}
