/*
 * Shows the films or series section: a full-screen movie or series detail page when one is open,
 * otherwise a header, a category sidebar and a poster grid for the categories and streams of one
 * content type. The catalogue state is shared with other sections. When it holds another type's
 * lists, this host asks the root loader for its own type again. Picking a category, refreshing or
 * changing the sort goes through openCategory, which reloads the selected index with the current
 * sort mode. A poster click either sets the movie detail state, which the next composition renders
 * instead of the grid, or starts loading the series detail in the root scope.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The same constant sets the grid's fixed cell count and the columns passed to
 * PosterGridItemContent, so the item content's row arithmetic matches the grid that lays it out.
 */
private const val POSTER_GRID_COLUMNS = 6

/**
 * Section films / séries : les catégories du compte dans la barre latérale ([PosterGridGroupItem]),
 * la fenêtre d'affiches de la catégorie choisie en grille ([PosterGridItemContent]), recherche,
 * actualisation et tri ; une affiche de film ouvre sa
 * fiche ([AppRootMovieDetailHost]), une affiche de série la sienne ([AppRootSeriesDetailHost]).
 */
@Composable
internal fun AppRootVodSectionHost(state: AppRootRenderLayerHostState, section: Section, type: ContentType) {
    val detailsState = state.playbackDetailsState.vodDetailsEntryState
    val details = detailsState.value
    // A non-null movie detail entry replaces the whole section; onBack clears it so the next
    // composition falls through to the grid.
    if (type == ContentType.VOD && details != null) {
        AppRootMovieDetailHost(state, details, onBack = { detailsState.value = null })
        return
    }
    val playback = state.playbackDetailsState
    val seriesEntry = playback.seriesDetailsEntryState.value
    val seriesDetails = playback.seriesDetailsState.value
    // The series page needs both the entry and its loaded details; if only one is set, the grid
    // stays shown.
    if (type == ContentType.SERIES && seriesEntry != null && seriesDetails != null) {
        AppRootSeriesDetailHost(state, seriesEntry, seriesDetails, onBack = { playback.seriesDetailsEntryState.value = null; playback.seriesDetailsState.value = null })
        return
    }
    val catalog = state.catalogUiState
    // Another section's loader may replace the shown categories or streams (even while this type's load): load
    // this type's again then. The load runs in the root scope: the categories it shows flip typeShown, which must not cancel it.
    val typeShown = catalog.categoriesState.value.any { it.type == type } && catalog.streamsState.value.all { it.type == type }
    // Keying on the category list re-runs the check whenever another loader replaces it, not only
    // when typeShown flips.
    LaunchedEffect(type, typeShown, catalog.categoriesState.value) { if (!typeShown) state.scope.launch { state.loadXtream(type) } }
    val scope = rememberCoroutineScope()
    // The API is rebuilt only when the active playlist changes; it may be null, and the entry
    // builders receive it as it is.
    val api = remember(state.baseState.activePlaylistIdState.value) { state.xtreamConnection.buildApiOrNull() }
    val categories = catalog.categoriesState.value.filter { it.type == type }
    val entries = catalog.streamsState.value.filter { it.type == type }.map { stream ->
        if (type == ContentType.VOD) {
            // Entries are built without favourites, watched or progress data, and the predicate
            // always answers false.
            appRootBuildVodPosterEntry(stream, stream.categoryId, api, emptyMap(), emptySet(), emptySet(), emptyMap()) { _, _ -> false }
        } else {
            // The series builder gets -408, the id the catalogue loader uses for the series "Mises
            // à jour" category.
            appRootBuildSeriesPosterEntry(stream, stream.categoryId, api, emptyMap(), emptySet(), emptySet(), emptyMap(), -408, { _, _ -> false }, null)
        }
    }
    // Keyed on type, so entering the other media section starts again at ORIGIN.
    var sortMode by remember(type) { mutableStateOf(MediaPosterSortMode.ORIGIN) }
    val selectedIndex = catalog.selectedCatIndexState.value
    // The load runs in the composition scope, so it is cancelled if this host leaves composition;
    // it always uses the sortMode current at call time.
    fun openCategory(index: Int) {
        scope.launch { state.loadStreamsFor(type, index, sortMode) }
    }
    val gridState = rememberLazyGridState()
    val entryFocusRequester = remember { FocusRequester() }
    val groupFocusRequester = remember { FocusRequester() }
    val searchRequester = remember { FocusRequester() }
    val refreshRequester = remember { FocusRequester() }
    val sortRequester = remember { FocusRequester() }
    // A one-slot array holds the last focused poster index without recomposing; -1 means no poster
    // has been focused in this type yet.
    val gridRequestedFocusIndexRef = remember(type) { intArrayOf(-1) }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(sectionTitle(section), color = Color.White, fontSize = 24.sp)
            AppRootVodHeaderButton("Rechercher", searchRequester) { state.go(Section.SEARCH, true) }
            AppRootVodHeaderButton("Actualiser", refreshRequester) { openCategory(selectedIndex) }
            AppRootVodHeaderButton("Tri : ${sortMode.label}", sortRequester) {
                // The sort cycles through the enum and wraps, e.g. with three modes ordinal 2
                // becomes (2 + 1) % 3 = 0; the selected category is then reloaded in that mode.
                sortMode = MediaPosterSortMode.entries[(sortMode.ordinal + 1) % MediaPosterSortMode.entries.size]
                openCategory(selectedIndex)
            }
        }
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // hoveredGroupIndex takes selectedIndex only on first composition. Group keys use the
            // form "TYPE:id", the same form as selectedGroupStableKey below, so the sidebar and
            // the grid agree on which group is selected.
            val groupItem = PosterGridGroupItem(
                items = categories.map { it.name },
                groupSeparatorsBefore = emptySet(),
                groupSeparatorsAfter = emptySet(),
                groups = categories.map { it.name },
                hoveredGroupIndex = remember { mutableStateOf(selectedIndex) },
                groupFocusRequester = groupFocusRequester,
                detailsLoadJobRef = remember { arrayOfNulls<Job>(1) },
                groupPreviews = emptyMap(),
                scope = scope,
                latestOnFocusedLoadDetailsState = rememberUpdatedState(null),
                onSearch = null,
                headerToggleLabel = null,
                onHeaderToggle = null,
                selectGroupOnRight = false,
                forceFirstEntryFocusOnGroupSelect = false,
                restoreFocusNonce = 0,
                groupStableKeys = categories.map { "${it.type.name}:${it.id}" },
                gridState = gridState,
                entryFocusRequester = entryFocusRequester,
                onSelectGroup = ::openCategory,
                onSidebarExitLeft = null,
                onGroupLongPress = null,
                focusedEntry = remember { mutableStateOf(null) },
                sidebarRepeatInitialDownAt = remember { mutableLongStateOf(0L) },
                sidebarRepeatLastMoveAt = remember { mutableLongStateOf(0L) },
                sidebarSearchButtonRequester = remember { FocusRequester() },
                sidebarHeaderToggleRequester = remember { FocusRequester() },
                restoreNonceSuppressedByGroupSelect = remember { mutableIntStateOf(0) },
                pendingGridFocusTargetGroupKey = remember { mutableStateOf(null) },
                customGroupLabels = emptySet(),
                groupSubGroupIndexes = emptySet(),
                groupCounts = emptyMap(),
                groupSecondaryLabels = emptyMap(),
                lockedGroupIndexes = emptySet(),
            )
            // Fixed-width sidebar with one row per category of this type, in the filtered order,
            // so a row's index is the index passed to openCategory.
            LazyColumn(state = rememberLazyListState(), modifier = Modifier.width(260.dp).fillMaxHeight()) {
                items(categories.size) { index -> groupItem(this, index) }
            }
            // selectedGroupStableKey is null when the selected index is outside this type's
            // category list. onMediaSortModeSelected sets the mode before reloading, so
            // openCategory reads the new mode.
            val gridItem = PosterGridItemContent(
                items = entries,
                columns = POSTER_GRID_COLUMNS,
                entries = entries,
                gridSettledRowTopInsetPx = 0,
                onGridExitLeft = { runCatching { groupFocusRequester.requestFocus() } },
                showGroups = true,
                onRememberEntryOpenContext = { _, _, _, _ -> },
                selectedGroupStableKey = categories.getOrNull(selectedIndex)?.let { "${it.type.name}:${it.id}" },
                latestOnEntryLongPressState = rememberUpdatedState(null),
                posterLongPressHandler = {},
                entryRequestersByKey = remember(type) { mutableMapOf() },
                entryFocusRequester = entryFocusRequester,
                entryRequesters = remember(type) { mutableMapOf() },
                onSearch = { state.go(Section.SEARCH, true) },
                visibleOnRefresh = { openCategory(selectedIndex) },
                refreshButtonRequester = refreshRequester,
                searchButtonRequester = searchRequester,
                onMediaSortModeSelected = { mode -> sortMode = mode; openCategory(selectedIndex) },
                sortButtonRequester = sortRequester,
                gridRequestedFocusIndexRef = gridRequestedFocusIndexRef,
                gridPendingVerticalTargetIndexRef = remember(type) { intArrayOf(-1) },
                gridNavigationGenerationRef = remember(type) { intArrayOf(0) },
                gridNavigationJobRef = remember(type) { arrayOfNulls<Job>(1) },
                coroutineScope = scope,
                gridState = gridState,
                posterFocusedHandler = { index, _ -> gridRequestedFocusIndexRef[0] = index },
                posterClickHandler = { entry ->
                    if (type == ContentType.VOD) detailsState.value = entry
                    else entry.id?.let { id -> state.scope.launch { appRootOpenSeriesFromPoster(state, id) } }
                },
            )
            // weight(1f) gives the grid all the width the sidebar leaves.
            LazyVerticalGrid(columns = GridCells.Fixed(POSTER_GRID_COLUMNS), state = gridState, modifier = Modifier.weight(1f).fillMaxHeight()) {
                // Items are keyed by posterEntryStableKey, so focus and scroll follow the same
                // poster when the list is reloaded or re-sorted.
                items(entries.size, key = { posterEntryStableKey(entries[it]) }) { index -> gridItem(this, index) }
            }
        }
    }
}

/** Bouton d'en-tête de la grille (recherche, actualisation, tri : mode suivant et rechargement). */
@Composable
private fun AppRootVodHeaderButton(label: String, focusRequester: FocusRequester, onClick: () -> Unit) {
    // Local focus flag, driving only the background colour below.
    var focused by remember { mutableStateOf(false) }
    // The button becomes blue when focused and dark blue otherwise; clickable and focusable let
    // the remote's centre key trigger onClick.
    Box(
        modifier = Modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF3D7BFF) else Color(0xFF243056), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) { Text(label, color = Color.White, fontSize = 14.sp) }
}

/** Ouvre la fiche d'une série depuis son affiche : sa ligne du catalogue, puis ses infos du portail ([openSeriesDetails]). */
internal suspend fun appRootOpenSeriesFromPoster(state: AppRootRenderLayerHostState, seriesId: Int) {
    // Without a ready API nothing happens, and the loading flag is never raised.
    val api = state.xtreamConnection.readyXtreamApiOrNull("series_detail") ?: return
    val playback = state.playbackDetailsState
    // The loading flag is raised before the database read, so the UI can show progress during both
    // the read and the portal request.
    playback.seriesDetailsLoadingState.value = true
    // A failing catalogue read is turned into a null stream, and the details are still requested
    // from the portal.
    val stream = runCatching { loadSeriesStream(state.catalogDao, seriesId) }.getOrNull()
    // The entry and details states written here are the two that AppRootVodSectionHost needs
    // before it shows the series page.
    openSeriesDetails(
        state.baseState.uiState, seriesId, stream, api, { _, _ -> false },
        playback.seriesDetailsLoadingState, playback.seriesDetailsErrorState, state.navigationState.paneDepthState,
        playback.seriesDetailsSeriesIdState, playback.seriesDetailsPosterUrlState, playback.seriesDetailsEntryState, playback.seriesDetailsState
    )
}
