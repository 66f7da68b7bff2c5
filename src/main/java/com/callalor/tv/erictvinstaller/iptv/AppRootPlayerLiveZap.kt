package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Zapping in the player screen of a live channel: Ch+/Page up goes to the next channel of the TV
 * list, Ch-/Page down to the previous one (on key-down, so a held key keeps zapping), without
 * wrapping at the list ends.
 */
internal fun handleRootPlayerLiveZapInput(state: AppRootRenderLayerHostState, event: KeyEvent): Boolean {
    val playing = state.playbackDetailsState.playingState.value ?: return false
    if (playing.contentType != "LIVE") return false
    val offset = when (event.key) {
        Key.ChannelUp, Key.PageUp -> 1
        Key.ChannelDown, Key.PageDown -> -1
        else -> return false
    }
    if (event.type == KeyEventType.KeyDown) zapPlayingLiveChannel(state, playing, offset)
    return true
}

private fun zapPlayingLiveChannel(state: AppRootRenderLayerHostState, playing: PlayingItem, offset: Int) {
    val streams = state.catalogUiState.streamsState.value.filter { it.type == ContentType.LIVE }
    if (streams.isEmpty()) return
    val current = streams.indexOfFirst { it.id == playing.contentId }
    val next = if (current < 0) 0 else (current + offset).coerceIn(0, streams.lastIndex)
    if (next == current) return
    state.playLiveFromList(streams[next], "zap_player")
}
