package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lecteur live partagé (aperçu TV et plein écran sur une même session VLC) : lancer la source d'un
 * aperçu, et remplacer la session (reprise après blocage, retour au direct).
 */
internal class AppRootSharedLiveActions(
    private val context: Context,
    val playbackState: AppRootPlaybackUiState,
    val scope: CoroutineScope,
    val currentLivePreviewState: State<LivePreviewState?>,
    private val sectionState: State<Section>,
    private val playingState: State<PlayingItem?>,
    private val sharedLiveSessionState: MutableState<VlcPlaybackSession?>,
    private val livePlaybackHeadersState: State<Map<String, String>?>,
) {
    val section: Section get() = sectionState.value
    val playing: PlayingItem? get() = playingState.value

    /** La session live en cours ; créée au premier besoin. */
    val sharedLiveSession: VlcPlaybackSession
        get() = sharedLiveSessionState.value
            ?: VlcPlaybackSession(context, "LIVE").also { sharedLiveSessionState.value = it }

    /**
     * Lance la source [requestedVlcStreamIndex] de [preview]. Sans [restartPlayback], une source
     * déjà lue ou déjà demandée n'est pas relancée.
     */
    fun playSharedLiveSource(preview: LivePreviewState, requestedVlcStreamIndex: Int = 0, restartPlayback: Boolean = false) {
        val sources = preview.sources.ifEmpty { listOf(PlaybackSource(url = preview.url, isLive = true)) }
        val index = requestedVlcStreamIndex.coerceIn(0, sources.size - 1)
        val source = sources[index]
        val playbackKey = "${preview.streamId}|$index|${source.url}"
        val session = sharedLiveSession
        if (!restartPlayback) {
            if (playbackState.sharedLivePlaybackKey == playbackKey && session.peekIsPlaying()) return
            if (playbackState.sharedLiveRequestedPlaybackKey == playbackKey && playbackState.sharedLivePlayJob?.isActive == true) return
        }
        playbackState.sharedLivePlayJob?.cancel()
        playbackState.sharedLivePlayRequestToken += 1
        val requestToken = playbackState.sharedLivePlayRequestToken
        playbackState.sharedLiveRequestedPlaybackKey = playbackKey
        playbackState.sharedLiveActiveSourceIndex = index
        playbackState.sharedLiveLaunchStampAtRequest = SystemClock.elapsedRealtime()
        val expectedResetGeneration = playbackState.sharedLiveSurfaceResetGeneration
        val expectedAttachGeneration = playbackState.sharedLiveSurfaceAttachGeneration
        playbackState.sharedLivePlayJob = scope.launch {
            // Without an attached surface the request is only recorded as deferred.
            if (!canStartSharedLivePlayback(requestToken, preview, expectedResetGeneration, expectedAttachGeneration, index)) {
                if (playbackState.sharedLivePlayRequestToken == requestToken) playbackState.sharedLiveRequestedPlaybackKey = null
                return@launch
            }
            val headers = livePlaybackHeadersState.value.orEmpty() + source.requestHeaders
            val result = runCatching { session.play(source.url, headers, true) }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            playSharedLiveSourceAfterPlay(requestToken, preview, result, playbackKey, session, index)
        }
    }

    /** Nouvelle session après un blocage natif ; l'aperçu en cours y est relancé. */
    fun rebuildSharedLiveSessionForRecovery() {
        swapSharedLiveSession(SharedLiveSwapPolicy.RECOVERY, "recovery")
        currentLivePreviewState.value?.let {
            playSharedLiveSource(it, playbackState.sharedLiveActiveSourceIndex, restartPlayback = true)
        }
    }

    /** Nouvelle session, vierge, pour le retour au direct ; l'appelant zappe ensuite. */
    fun forceFreshSharedLiveSessionForReturnToLive(reason: String = "return_to_live") {
        swapSharedLiveSession(SharedLiveSwapPolicy.RETURN_TO_LIVE, reason)
    }

    private fun swapSharedLiveSession(policy: SharedLiveSwapPolicy, reason: String) {
        val stale = sharedLiveSessionState.value
        sharedLiveSessionState.value = VlcPlaybackSession(context, "LIVE")
        playbackState.resetSharedLivePlaybackUiState(
            if (policy == SharedLiveSwapPolicy.RECOVERY) SharedLiveResetProfile.SWAP_RECOVERY else SharedLiveResetProfile.SWAP_RETURN
        )
        playbackState.sharedLiveSurfaceResetGeneration += 1
        playbackState.sharedLiveLastRebuildAtMs = SystemClock.elapsedRealtime()
        Log.i("EricTV.Vlc", "VLC_SESSION_SWAP policy=$policy reason=$reason")
        if (stale != null) {
            AppLongRunningActionScope.scope.launch(VlcTeardownDispatcher.io) { releaseStaleSharedLiveSession(stale) }
        }
    }
}

/** Affiche [label] sur le lecteur live et retient le flux et la cause qui l'ont produit. */
internal fun postSharedLiveHealthLabel(playbackState: AppRootPlaybackUiState, label: String, streamId: Int, cause: String) {
    playbackState.sharedLiveStatusLabel = label
    playbackState.sharedLiveHealthLabelStreamId = streamId
    playbackState.sharedLiveHealthLabelCause = cause
}
