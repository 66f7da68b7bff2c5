package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

/**
 * Actions du direct plein écran : zapper vers une chaîne, repartir d'une session neuve au retour
 * au direct, relire l'EPG du plein écran, retrouver la catégorie de retour d'une chaîne.
 */
internal class AppRootLiveActionController(
    val playbackState: AppRootPlaybackUiState,
    val xmlEpgStore: XmlTvEpgStore,
    private val sharedLiveActions: AppRootSharedLiveActions,
    private val xtreamApiState: MutableState<XtreamApi?>,
    private val livePreviewState: MutableState<LivePreviewState?>,
    private val categoriesState: MutableState<List<XtreamCategory>>,
    private val selectedCatIndexState: MutableState<Int>,
    private val streamsState: MutableState<List<XtreamStream>>,
    private val onRefreshLiveFullscreenEpgFromStore: (String) -> Unit,
) {
    /**
     * The selected TV category when its loaded list holds [streamId] (a favourites group, for
     * instance), so returning to the channel lands where it was chosen; null otherwise.
     */
    fun selectedLiveReturnCategoryIdFor(streamId: Int): Int? {
        val category = categoriesState.value.getOrNull(selectedCatIndexState.value)
            ?.takeIf { it.type == ContentType.LIVE } ?: return null
        return category.id.takeIf { streamsState.value.any { it.id == streamId && it.type == ContentType.LIVE } }
    }

    fun refreshLiveFullscreenEpgFromStore(reason: String) = onRefreshLiveFullscreenEpgFromStore(reason)

    fun forceFreshSharedLiveSessionForReturnToLive(reason: String = "return_to_live") =
        sharedLiveActions.forceFreshSharedLiveSessionForReturnToLive(reason)

    /** Met [stream] dans l'aperçu plein écran, le lance sur la session partagée et relit son EPG. */
    fun zapFullscreenToChannel(stream: XtreamStream) {
        val api = xtreamApiState.value ?: return
        val preview = LivePreviewState(
            streamId = stream.id,
            title = stream.name,
            url = api.buildLiveUrl(stream.id, stream.containerExtension),
            sources = api.buildLiveSources(stream.id, stream.containerExtension, false),
            hasCatchup = stream.hasCatchup
        )
        livePreviewState.value = preview
        playbackState.focusedLiveStreamId = stream.id
        playbackState.lastLiveStreamId = stream.id
        stream.categoryId?.let { playbackState.lastLiveCategoryId = it }
        playbackState.lastLiveUrl = preview.url
        sharedLiveActions.playSharedLiveSource(preview)
        refreshLiveFullscreenEpgFromStore("zap_fullscreen")
    }
}
