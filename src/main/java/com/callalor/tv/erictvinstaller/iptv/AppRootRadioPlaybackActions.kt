package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lecture de la radio en arrière-plan sur sa propre session VLC : lancer une station, la mettre en
 * pause ou la reprendre (touches média), l'arrêter (minuterie, sortie).
 */
internal class AppRootRadioPlaybackActions(
    val uiState: AppRootUiState,
    private val playbackState: AppRootPlaybackUiState,
    private val scope: CoroutineScope,
    private val radioBackgroundSession: VlcPlaybackSession,
    private val radioPauseActions: AppRootRadioPauseActions,
    private val radioNowPlayingState: MutableState<RadioNowPlaying?>,
    private val radioPlaybackHeadersState: State<Map<String, String>?>,
    private val playingState: MutableState<PlayingItem?>,
    private val sectionState: MutableState<Section>,
) {
    var playing: PlayingItem?
        get() = playingState.value
        set(value) {
            playingState.value = value
        }
    val section: Section get() = sectionState.value

    fun startRadioBackground(radio: RadioNowPlaying, onStarted: () -> Unit = {}) {
        radioNowPlayingState.value = radio
        playbackState.lastRadioStreamId = radio.streamId
        playbackState.radioBackgroundShouldAutoResume = false
        launchRadio(radio, ::onStartRadioBackgroundResult)
        onStarted()
    }

    /**
     * null bascule, true reprend, false met en pause. Sans station en cours rien ne se passe et la
     * touche n'est pas consommée.
     */
    fun toggleRadioBackgroundPlayback(play: Boolean?): Boolean {
        val radio = radioNowPlayingState.value ?: return false
        val wantPlay = play ?: !playbackState.radioBackgroundHasMedia
        if (wantPlay == playbackState.radioBackgroundHasMedia) return true
        if (wantPlay) {
            launchRadio(radio, ::onToggleRadioBackgroundResult)
        } else {
            // La session n'a pas de pause : la station reste choisie, le flux est coupé.
            releaseSession()
        }
        return true
    }

    fun stopRadioBackground() {
        releaseSession()
        radioNowPlayingState.value = null
    }

    /** The same release as before a fullscreen, without the resume that follows it. */
    private fun releaseSession() {
        radioPauseActions.pauseRadioBackgroundForFullscreen()
        playbackState.radioBackgroundShouldAutoResume = false
    }

    private fun launchRadio(
        radio: RadioNowPlaying,
        onResult: (AppRootPlaybackUiState, Int, () -> RadioNowPlaying?, Result<Unit>, VlcPlaybackSession) -> Unit,
    ) {
        playbackState.radioPlaybackJob?.cancel()
        playbackState.radioPlaybackRequestToken += 1
        val requestToken = playbackState.radioPlaybackRequestToken
        playbackState.radioBackgroundHasMedia = true
        playbackState.radioPlaybackVisualState = RadioPlaybackVisualState.CONNECTING
        playbackState.radioPlaybackErrorLabel = null
        playbackState.radioPlaybackJob = scope.launch {
            val result = runCatching {
                check(radioBackgroundSession.play(radio.url, radioPlaybackHeadersState.value.orEmpty(), true)) {
                    "Lecture impossible"
                }
            }
            if (result.isSuccess && playbackState.radioPlaybackRequestToken == requestToken) {
                playbackState.radioPlaybackVisualState = RadioPlaybackVisualState.READY
            }
            onResult(playbackState, requestToken, { radioNowPlayingState.value }, result, radioBackgroundSession)
        }
    }

    companion object {
        /** Lance la station décrite par ses champs ([RadioNowPlaying]) puis appelle [onDone]. */
        fun invokeRadioPlaybackAction(
            actions: AppRootRadioPlaybackActions,
            streamId: Int,
            name: String,
            url: String,
            logoUrl: String,
            epgChannelId: String,
            categoryId: Int?,
            onDone: () -> Unit,
        ) {
            actions.startRadioBackground(RadioNowPlaying(streamId, name, url, logoUrl, epgChannelId, categoryId), onDone)
        }
    }
}
