/*
 * Renders the radio section from data received as parameters, and changes that data only through
 * the setter callbacks. The only state it owns is the pending save job, the focus requester for a
 * restored station and the station list's scroll state. Three effects run before the layout: a
 * restore/load on entering the section, a focus restore when the restore token changes, and a
 * re-ranking of streams when the category, the stream list or the station now playing changes. OK
 * on a station records it as recently played, saves it as the last radio state and calls
 * playRequest with its live URL.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.rememberLazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Corps de la section radio : les catégories radio du compte (Favoris, groupes et dernières
 * écoutées en tête) à gauche, les stations de la catégorie choisie à droite. OK sur une station la
 * lance en arrière-plan sur la session radio, un appui long ouvre sa gestion.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AppRootRadioSectionHostBody(
    context: Context,
    preferences: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    serverState: AppRootServerState,
    uiState: AppRootUiState,
    playbackState: AppRootPlaybackUiState,
    scope: CoroutineScope,
    categories: List<XtreamCategory>,
    streams: List<XtreamStream>,
    selectedCatIndex: Int,
    subscriptionChangeInFlight: Boolean,
    syncOverlay: Pair<String, Float>?,
    loading: Boolean,
    radioFavoriteGroupsExpanded: Boolean,
    focusKey: String?,
    progress: Float,
    groupFocusRequester: FocusRequester,
    streamFocusRequester: FocusRequester,
    playingItem: PlayingItem?,
    radioNowPlaying: RadioNowPlaying?,
    paneDepth: Int,
    focusIndex: Int,
    playlistLabel: String,
    radioEnabled: Boolean,
    radioIndex: Int,
    section: Section,
    buildApiOrNull: () -> XtreamApi?,
    loadXtream: suspend (ContentType) -> Unit,
    showXtreamFromCache: suspend (ContentType, Int?) -> XtreamCategory?,
    loadStreamsFor: suspend (ContentType, Int) -> Unit,
    parentalTargetOf: (ContentType, XtreamCategory?) -> ParentalTarget?,
    parentalTargetForOpen: (ContentType, XtreamCategory) -> ParentalTarget?,
    setSavedCategory: (ContentType, String) -> Unit,
    isCategoryLockedForUi: (ContentType, XtreamCategory) -> Boolean,
    currentPlaylistId: () -> String,
    resolveCategoryId: (ContentType, String) -> String?,
    buildApi: (String) -> XtreamApi?,
    playStream: (XtreamStream, XtreamApi) -> Unit,
    playRequest: (Int, String, String, String, String?, Int?) -> Unit,
    onSectionChanged: (Section) -> Unit,
    onBack: () -> Unit,
    setLoading: (Boolean) -> Unit,
    setRadioFavoriteGroupsExpanded: (Boolean) -> Unit,
    setPendingRestoreRadioCategoryId: (String?) -> Unit,
    setPendingRestoreRadioStreamId: (Int?) -> Unit,
    setSelectedCatIndex: (Int) -> Unit,
    setStreams: (List<XtreamStream>) -> Unit,
    setPaneDepth: (Int) -> Unit,
    setSection: (Section) -> Unit,
    setFocusIndex: (Int) -> Unit,
    manageStream: (StreamManageRequest) -> Unit,
    manageCategory: (CategoryManageRequest) -> Unit,
) {
    // Entering the section: radio categories already shown are kept (at the profile's start
    // destination), otherwise the radio list is loaded once no sync, subscription change or other
    // load runs, with the last radio category and station to restore (appRootRadioSectionRestore).
    // The load runs in [scope]: the radio categories it shows restart this effect, which must not cancel their streams.
    val busy = subscriptionChangeInFlight || syncOverlay != null
    // True only when the first category is a radio one. An empty list counts as not shown.
    val radioShown = categories.firstOrNull()?.type == ContentType.RADIO
    LaunchedEffect(section, busy, radioShown, loading) {
        // Skipped while busy or loading. Because those flags are effect keys, the effect fires
        // again once they clear.
        if (busy || loading) return@LaunchedEffect
        scope.launch {
            appRootRadioSectionRestore(
                categories, subscriptionChangeInFlight, syncOverlay, loading, buildApiOrNull, setLoading, context, activeUserProfileId,
                setRadioFavoriteGroupsExpanded, playbackState, loadXtream, radioFavoriteGroupsExpanded, selectedCatIndex, setSelectedCatIndex,
                setStreams, setPendingRestoreRadioCategoryId, setPendingRestoreRadioStreamId, preferences, isCategoryLockedForUi, showXtreamFromCache,
            )
        }
    }
    // The focused or played station is the last radio state the section comes back to.
    val lastStateSave = remember { mutableStateOf<Job?>(null) }
    // Cancels the previous save if it is still running, so on quick focus moves only the latest
    // pending save finishes. onlyFocus is true for a focus move and false for a play.
    fun saveLastRadioState(streamId: Int, index: Int, onlyFocus: Boolean) {
        lastStateSave.value?.cancel()
        lastStateSave.value = scope.launch {
            appRootTvLastStateSave(Section.RADIO, categories, selectedCatIndex, streamId, null, null, index, 0, onlyFocus, context, activeUserProfileId, serverState.remoteManaged, scope)
        }
    }
    // A restored station takes the focus once its category's list is shown (radioFocusRestoreToken).
    val restoreFocus = remember { FocusRequester() }
    val streamListState = rememberLazyListState()
    LaunchedEffect(playbackState.radioFocusRestoreToken) {
        // Token 0 means no restore has been asked for. An index outside the current stream list is
        // ignored.
        if (playbackState.radioFocusRestoreToken == 0 || focusIndex !in streams.indices) return@LaunchedEffect
        // Scrolls first, so the row at focusIndex is composed and can attach restoreFocus. The
        // short delay gives it time to do so. If it still is not attached, runCatching drops the
        // error.
        runCatching { streamListState.scrollToItem(focusIndex) }
        delay(70L)
        runCatching { restoreFocus.requestFocus() }
    }
    // "Dernières chaînes" follows the order of the recent plays.
    LaunchedEffect(selectedCatIndex, streams, radioNowPlaying?.streamId) {
        // setStreams is handed over, so the ranking may replace the stream list, which is itself
        // one of this effect's keys.
        appRootRadioSectionRank(categories, selectedCatIndex, streams, playingItem, playbackState, preferences, activeUserProfileId, activePlaylistId, radioNowPlaying, setStreams)
    }
    // Used only to decide whether to show the loading text. The left list goes over all categories
    // and skips non-radio rows, so indices stay indices into categories.
    val radioCategories = categories.filter { it.type == ContentType.RADIO }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(if (playlistLabel.isBlank()) "Radio" else "Radio · $playlistLabel", color = Color.White, fontSize = 24.sp)
        // A disabled radio shows only this message. The effects above still run.
        if (!radioEnabled) {
            Text("La radio n'est pas disponible pour cet abonnement.", color = Color.White, fontSize = 15.sp)
            return@Column
        }
        // The sync overlay text takes the place of the default loading text, and it shows only
        // while there is no radio category yet.
        if (loading && radioCategories.isEmpty()) {
            Text(syncOverlay?.first ?: "Chargement des radios…", color = Color.White, fontSize = 15.sp)
        }
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LazyColumn(modifier = Modifier.width(260.dp).fillMaxHeight().focusRequester(groupFocusRequester)) {
                itemsIndexed(categories) { index, category ->
                    if (category.type != ContentType.RADIO) return@itemsIndexed
                    // The long press opens management only when parentalTargetOf returns a target.
                    RadioSectionRow(category.name, index == selectedCatIndex, onLongClick = {
                        parentalTargetOf(ContentType.RADIO, category)?.let { manageCategory(CategoryManageRequest(ContentType.RADIO, it, category.name, category)) }
                    }) {
                        // A locked category goes through parentalTargetForOpen and stops there:
                        // selection, pane depth and stream loading below are skipped.
                        if (isCategoryLockedForUi(ContentType.RADIO, category)) {
                            parentalTargetForOpen(ContentType.RADIO, category)
                            return@RadioSectionRow
                        }
                        // "Favoris" opens or closes its groups when the profile has some.
                        if (category.id == -20 && RadioUiStore.getGroupNames(preferences, activeUserProfileId).isNotEmpty()) {
                            setRadioFavoriteGroupsExpanded(!radioFavoriteGroupsExpanded)
                        }
                        // Selects the category, puts the station focus back on the first row,
                        // moves to pane depth 2, then loads its streams in scope.
                        setSelectedCatIndex(index)
                        playbackState.radioFocusIndex = 0
                        setPaneDepth(2)
                        scope.launch { appRootRadioSectionOpen(loadStreamsFor, index) }
                    }
                }
            }
            // null when the selected index is out of range. It is passed as the category of a
            // station management request.
            val current = categories.getOrNull(selectedCatIndex)
            LazyColumn(state = streamListState, modifier = Modifier.weight(1f).fillMaxHeight().focusRequester(streamFocusRequester)) {
                itemsIndexed(streams) { index, stream ->
                    val playingNow = radioNowPlaying?.streamId == stream.id
                    // The station playing now gets the ♪ prefix and the selected background.
                    // restoreFocus is attached only to the row at focusIndex.
                    RadioSectionRow(if (playingNow) "♪ ${stream.name}" else stream.name, playingNow, focusRequester = restoreFocus.takeIf { index == focusIndex }, onFocused = {
                        playbackState.hoveredRadioStreamId = stream.id
                        setFocusIndex(index)
                        saveLastRadioState(stream.id, index, true)
                    }, onLongClick = {
                        manageStream(StreamManageRequest(ContentType.RADIO, stream.name, stream, current, streams))
                    }) {
                        // Without an API the click is ignored entirely: nothing is recorded, saved
                        // or played.
                        val api = buildApiOrNull() ?: return@RadioSectionRow
                        playbackState.radioListFocusedStreamId = stream.id
                        // Recording the play here feeds the "Dernières chaînes" order used by the
                        // ranking effect.
                        RecentlyPlayedStore.push(preferences, activeUserProfileId, ContentType.RADIO, stream.id, activePlaylistId)
                        saveLastRadioState(stream.id, index, false)
                        // The URL is built from the stream id and container extension. A missing
                        // icon is passed as an empty string.
                        playRequest(stream.id, stream.name, api.buildLiveUrl(stream.id, stream.containerExtension), stream.icon.orEmpty(), stream.epgChannelId, stream.categoryId)
                    }
                }
            }
        }
    }
}

/** Ligne des listes radio : fond bleu au focus, plus sombre quand elle est choisie ou en écoute. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RadioSectionRow(label: String, selected: Boolean, focusRequester: FocusRequester? = null, onFocused: () -> Unit = {}, onLongClick: () -> Unit = {}, onClick: () -> Unit) {
    // Tracked locally, only to pick the background colour.
    var focused by remember { mutableStateOf(false) }
    // The background goes by priority: focus blue first, then the dark selected colour, otherwise
    // transparent. Padding comes after the background, so the rounded fill covers the padded area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocused() }
            .background(if (focused) Color(0xFF3D7BFF) else if (selected) Color(0xFF243056) else Color.Transparent, RoundedCornerShape(8.dp))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .focusable()
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) { Text(label, color = Color.White, fontSize = 15.sp, maxLines = 1) }
}
