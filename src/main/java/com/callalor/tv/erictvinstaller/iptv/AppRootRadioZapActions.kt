package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

/**
 * Zap radio : passe à la station voisine de celle en cours dans la liste radio chargée, sans
 * boucler aux extrémités (comme le zap TV), et la lance en arrière-plan.
 */
internal class AppRootRadioZapActions(
    private val radioNowPlayingState: MutableState<RadioNowPlaying?>,
    private val streamsState: MutableState<List<XtreamStream>>,
    private val xtreamApiState: MutableState<XtreamApi?>,
    private val radioPlaybackActions: AppRootRadioPlaybackActions,
) {
    /** False quand rien ne joue, que la station n'est pas dans la liste ou qu'on est au bord. */
    fun zapRadioByOffset(offset: Int): Boolean {
        val current = radioNowPlayingState.value ?: return false
        val radios = streamsState.value.filter { it.type == ContentType.RADIO }
        val index = radios.indexOfFirst { it.id == current.streamId }
        if (index < 0) return false
        val target = radios.getOrNull(index + offset) ?: return false
        val api = xtreamApiState.value ?: return false
        radioPlaybackActions.startRadioBackground(
            RadioNowPlaying(
                streamId = target.id,
                name = target.name,
                url = api.buildLiveUrl(target.id, target.containerExtension),
                logoUrl = target.icon,
                epgChannelId = target.epgChannelId,
                categoryId = target.categoryId
            )
        )
        return true
    }
}
