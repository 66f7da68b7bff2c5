/*
 * Composes the root UI. While startup is showing it composes nothing further. Otherwise it
 * composes the main content layer, the root dialogs and, when something plays, the player on top,
 * in that order. The main layer receives the root states and callbacks, and gets the section
 * router as fallback content. The router sends each section to its host, and home and search also
 * watch the film and series detail entries to jump to the matching section. A per-section flag
 * decides whether the left menu takes focus on arrival. A simple catalogue list (categories left,
 * streams right) and its row style close the file.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Couche d'affichage de la racine : le choix de profil tant que le démarrage n'est pas passé, sinon
 * l'écran principal (menu de gauche, section courante, dialogues).
 */
@Composable
internal fun AppRootRenderLayerHost(state: AppRootRenderLayerHostState) {
    val base = state.baseState
    val ui = base.uiState
    // Returns before any of the state reads, effects or hosts below, so no menu focus is requested
    // while the startup chooser is up.
    if (ui.showStartup) {
        // STARTUP_CHOOSER
        return
    }
    val catalog = state.catalogUiState
    val playback = state.playbackDetailsState
    val runtime = state.runtimeState
    val section = state.navigationState.sectionState.value
    // The playing item drives the live title and id passed to the main layer and the player
    // overlay drawn last.
    val playing = playback.playingState.value
    // AppRoot builds its render state on each composition: the replay outlives it.
    val playerReplay = remember { PlayerReplayController(state) }.also { it.state = state }
    // Past the chooser and at each new section the menu takes the focus (before the section's own start-up
    // focus, which may take it after); a detail opened in its section keeps its own, and the focus its poster gets back.
    val detailOpen = playback.vodDetailsEntryState.value != null || playback.seriesDetailsEntryState.value != null
    // Reset for each section by the remember key. Once a detail has been open in this section the
    // flag stays true, so closing it later does not pull focus back to the menu. For example,
    // entering VOD focuses the menu, and opening and then closing a film leaves the focus with the
    // poster.
    val detailSeen = remember(section) { booleanArrayOf(false) }.also { if (detailOpen) it[0] = true }
    // Reruns on each section change and each time a detail opens or closes, but asks for menu
    // focus only while no detail has been seen in the section.
    LaunchedEffect(section, detailOpen) { if (!detailSeen[0]) appRootRequestMenuFocusLater(base.menuFocusRequester) }
    // The live title and id are filled only for LIVE items, with the Int content id widened to
    // Long. The background URLs fall back to the TMDB upcoming backdrops when the home logo list
    // is empty. The sync overlay takes precedence over the subscription overlay, and an error is
    // paired with 0f. The mutable states created inline are remembered at this call site, so they
    // last as long as this composable. Refresh bumps categoryOrderTick, which reloads the
    // catalogue list.
    AppRootMainContentLayerHost(
        section = section,
        state = ui,
        preferences = base.prefs,
        context = state.context,
        userDao = state.userDao,
        iptvDao = state.catalogDao,
        scope = state.scope,
        serverUrl = base.serverState.serverUrl,
        username = base.serverState.username,
        liveTitle = playing?.takeIf { it.contentType == "LIVE" }?.title.orEmpty(),
        liveSubtitle = runtime.hoveredEpgTitleState.value.orEmpty(),
        nowPlayingId = playing?.takeIf { it.contentType == "LIVE" }?.contentId?.toLong(),
        playingItem = playing,
        radioNowPlaying = runtime.radioNowPlayingState.value,
        livePreviewState = runtime.livePreviewState.value,
        onIndexSelected = { catalog.selectedCatIndexState.value = it },
        liveEnabled = ui.sourceMode == SourceMode.XTREAM_API,
        leftMenuVisible = state.showMainMenu,
        fullBleed = state.threePaneSection,
        selectedIndex = state.navigationState.paneDepthState.value,
        contentPadding = 16.dp,
        menuPadding = 8.dp,
        shape = RoundedCornerShape(16.dp),
        menuWeight = 1f,
        playingVisible = playing != null,
        backgroundUrls = base.homeBgLogoUrlsState.value.ifEmpty { base.tmdbState.upcomingBackdrops },
        backgroundSeed = ui.homeEntryNonce.toLong(),
        loadingOverlay = catalog.syncOverlayState.value ?: catalog.subscriptionLoadOverlayState.value,
        errorOverlay = catalog.xtreamErrorState.value?.let { it to 0f },
        focusRequester = base.menuFocusRequester,
        liveStreamRequest = catalog.tvStreamManageDialogState,
        vodStreamRequest = catalog.radioStreamManageDialogState,
        liveStream = catalog.showTvFavoriteGroupsDialogForState,
        franceFhdCandidates = catalog.franceFhdGroupCandidatesDialogState,
        vodStream = catalog.tvFavoritePendingCreateForState,
        seriesStreamRequest = catalog.streamSortDialogState,
        liveCategoryRequest = catalog.hiddenStreamCategoryRequestState,
        seriesStream = catalog.showRadioOptionsDialogForState,
        radioStream = catalog.radioFavoritePendingCreateForState,
        vodCategoryRequest = catalog.categoryManageDialogState,
        seriesCategoryRequest = catalog.categoryCreateDialogState,
        radioCategoryRequest = catalog.categorySortDialogState,
        categories = catalog.categoriesState,
        selectedCategoryIndex = catalog.selectedCatIndexState,
        streams = catalog.streamsState,
        playbackState = playback.playbackState,
        focusedIndex = remember { mutableStateOf(0) },
        focusedRow = remember { mutableStateOf(0) },
        searchVisible = remember { mutableStateOf(false) },
        onOpenSearch = { state.go(Section.SEARCH, true) },
        onSectionSelected = { state.go(it, true) },
        onOpenSearchFromHome = { state.go(Section.SEARCH, true) },
        onHomeSectionSelected = { state.go(it, true) },
        toggleRadioBackgroundPlayback = state.radioPlaybackActions::toggleRadioBackgroundPlayback,
        onPlayingItemChanged = { playback.playingState.value = it },
        showParentalDialog = runtime.showParentalActivationChoiceState,
        showRenameDialog = remember { mutableStateOf(false) },
        showDeleteDialog = remember { mutableStateOf(false) },
        onManageAction = { type, stream, name, done -> state.createStreamFavoriteGroupFromDialog(type, stream, name.orEmpty(), done) },
        categoryParentalController = state.categoryActions,
        liveRadioCatalogActions = state.catalogActions,
        onRefresh = { ui.categoryOrderTick++ },
        onLoadCategoryStreams = { type, idx -> state.loadStreamsFor(type, idx, MediaPosterSortMode.ORIGIN) },
        loadCategory = { type, idx -> state.showXtreamFromCache(type, idx) },
        onParentalTarget = { runtime.parentalTargetDialogState.value = it },
        onFlag = { catalog.liveFavoriteGroupsExpandedState.value = it },
        onDismiss = { runtime.parentalTargetDialogState.value = null },
        isAllowed = { _, _ -> true },
        isLocked = { _, _ -> false },
        onOpenFranceFhdGroups = state.openFranceFhdGroupsDialog,
        fallbackContent = { AppRootContentRouterHost(state, section, playerReplay) }
    )
    // Composed after the main layer so the root dialogs draw above it.
    AppRootRootDialogsHost(state)
    // The player is composed last, above everything, while an item plays. Progress saves run in
    // the root scope. On close, the catchup registry is prepared with a null next item before
    // playingState is cleared, and the exit handler then bumps the replay progress tick.
    playing?.let { item ->
        PlayerVideoLayout(item, runtime.livePlaybackHeadersState.value.orEmpty(), playerReplay, { shown -> AppRootPlayerEpisodeChooser(state, item, shown) },
            { positionMs, durationMs, stopping -> state.scope.launch { appRootSavePlaybackProgress(state, item, positionMs, durationMs, stopping) } }) {
            CatchupSessionRegistry.prepareBeforePlayingChange(item, null)
            playback.playingState.value = null
            state.scope.launch { appRootHandlePlaybackExit { playback.playbackState.tvReplayProgressRefreshTick++ } }
        }
    }
}

/** Titre affiché pour une section dans l'en-tête du routeur. */
internal fun sectionTitle(section: Section): String = when (section) {
    // The when has no else branch, so each Section value needs a title here.
    Section.HOME -> "Accueil"
    Section.TV -> "TV en direct"
    Section.RADIO -> "Radio"
    Section.PROGRAMS_TV -> "Programmes TV"
    Section.VOD -> "Films"
    Section.SERIES -> "Séries"
    // All five favourites sections share one title.
    Section.FAVORITES, Section.FAVORITES_TV, Section.FAVORITES_VOD, Section.FAVORITES_SERIES, Section.FAVORITES_RADIO -> "Favoris"
    Section.SETTINGS -> "Paramètres"
    Section.SEARCH -> "Recherche"
    Section.SPORTS_RESULTS -> "Résultats sportifs"
}

/**
 * Routeur des sections : chaque section va à son hôte. TV et radio affichent pour l'instant les
 * catégories du compte et les flux de la catégorie choisie ; les sections sans écran affichent
 * leur en-tête.
 */
@Composable
internal fun AppRootContentRouterHost(state: AppRootRenderLayerHostState, section: Section, playerReplay: PlayerReplayController? = null) {
    // The else branch covers the sections with no host here, namely the five favourites sections,
    // which get only their header.
    when (section) {
        Section.TV -> AppRootTvSectionHost(state, playerReplay)
        Section.RADIO -> AppRootRadioSectionRoute(state, section)
        Section.PROGRAMS_TV -> AppRootProgramGuideHost(state)
        // Films and series share one host, told apart by the content type.
        Section.VOD -> AppRootVodSectionHost(state, section, ContentType.VOD)
        Section.SERIES -> AppRootVodSectionHost(state, section, ContentType.SERIES)
        Section.SETTINGS -> AppRootSettingsSectionHost(state)
        Section.SPORTS_RESULTS -> AppRootSportsSectionHost(state, playerReplay)
        // The detail watcher is registered before the search host, so a film or series opened from
        // the results moves to its section.
        Section.SEARCH -> { AppRootOpenDetailInItsSection(state); AppRootSearchSectionHost(state, playerReplay) }
        // Home also registers the detail watcher, then passes its profile, playlist, playback and
        // series-detail states to the home content builder, whose result is invoked at once.
        Section.HOME -> state.baseState.let { b ->
            AppRootOpenDetailInItsSection(state)
            val p = state.playbackDetailsState
            HomeContentHostContent(
                b.activeUserProfileIdState.value, b.serverState, b.uiState, state.catalogUiState.favTvTickState.value,
                state.catalogUiState.favRadioTickState.value, b.appLaunchElapsedRealtimeMs, b.prefs, b.uiTuningState.value, b,
                b.activePlaylistIdState.value, state, p.homeRestoreFocusKeyState, p, p.playingState.value, p.playbackState,
                p.playingState, state.navigationState.paneDepthState, p.vodDetailsEntryState, p.seriesDetailsState,
                p.seriesDetailsLoadingState, p.seriesDetailsErrorState, p.seriesDetailsSeriesIdState,
                p.seriesDetailsPosterUrlState, p.seriesDetailsEntryState
            ).invoke()
        }
        else -> AppRootSectionHeader(section)
    }
}

/**
 * L'accueil et la recherche ouvrent un film ou une série dans sa section, qui affiche sa fiche (une série
 * y charge ses infos) ; une fiche déjà ouverte en arrivant ne compte pas.
 */
@Composable
private fun AppRootOpenDetailInItsSection(state: AppRootRenderLayerHostState) {
    val p = state.playbackDetailsState
    // Runs once while the calling section stays composed. Each collect never returns, so the VOD
    // watcher gets its own child coroutine, or the series watcher would never start.
    LaunchedEffect(Unit) {
        // drop(1) skips the entry present when the watcher starts, so a detail already open on
        // arrival does not trigger a jump. filterNotNull ignores closing.
        launch { snapshotFlow { p.vodDetailsEntryState.value }.drop(1).filterNotNull().collect { state.go(Section.VOD, false) } }
        // Keyed on the series id, so opening another series fires again, while the same id
        // repeated emits nothing because snapshotFlow only emits changed values.
        snapshotFlow { p.seriesDetailsEntryState.value?.id }.drop(1).filterNotNull().collect { seriesId ->
            state.go(Section.SERIES, false)
            // Launched in state.scope rather than the effect's scope, because switching to SERIES
            // removes this composable and cancels the effect.
            state.scope.launch { appRootOpenSeriesFromPoster(state, seriesId) }
        }
    }
}

/**
 * Plain header for a section with no screen of its own.
 */
@Composable
private fun AppRootSectionHeader(section: Section) {
    // Fills the screen with the section's title only.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(sectionTitle(section), color = Color.White, fontSize = 24.sp)
    }
}

/** Catégories du compte à gauche, flux de la catégorie choisie à droite (chargés par les actions du catalogue). */
@Composable
private fun AppRootCatalogueListHost(state: AppRootRenderLayerHostState, section: Section, type: ContentType) {
    // The title comes first, then categories on the left and the selected category's streams on
    // the right.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(sectionTitle(section), color = Color.White, fontSize = 24.sp)
        // Loads the type's catalogue again when the type changes or when categoryOrderTick is
        // bumped.
        LaunchedEffect(type, state.baseState.uiState.categoryOrderTick) { state.loadXtream(type) }
        val catalog = state.catalogUiState
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LazyColumn(modifier = Modifier.width(260.dp).fillMaxHeight()) {
                // The row at selectedCatIndex is highlighted. A long press opens the category
                // manage dialog with the target resolved for this category.
                itemsIndexed(catalog.categoriesState.value) { index, category ->
                    AppRootRouterRow(category.name, index == catalog.selectedCatIndexState.value, onLongClick = {
                        catalog.categoryManageDialogState.value = CategoryManageRequest(type, state.categoryActions.categoryManageTargetForOrderCategory(type, category), category.name, category)
                    }) {
                        // Loading runs in the root scope, and the streams then appear in
                        // streamsState on the right.
                        state.scope.launch { state.loadStreamsFor(type, index, MediaPosterSortMode.ORIGIN) }
                    }
                }
            }
            LazyColumn(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // Stream rows are never marked selected.
                itemsIndexed(catalog.streamsState.value) { _, stream ->
                    AppRootRouterRow(stream.name, false) {
                        // Playback starts only for LIVE streams once an API is ready. A click in
                        // any other case does nothing.
                        val api = state.xtreamConnection.readyXtreamApiOrNull("tv_list")
                        if (type == ContentType.LIVE && api != null) AppRootContentRouterHostKt.handlePlayingItem({ origin, item -> state.launchPlayback(origin as String, item as PlayingItem) }, "tv_list", livePlayingItem(api, stream))
                    }
                }
            }
        }
    }
}

/** Ligne de liste du routeur : fond bleu au focus, plus sombre quand elle est choisie. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun AppRootRouterRow(label: String, selected: Boolean, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    // Focus is tracked locally because it sets the background colour.
    var focused by remember { mutableStateOf(false) }
    // Focus wins over selection: blue when focused, dark when selected, transparent otherwise. A
    // null onLongClick leaves the row with a plain click only.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF3D7BFF) else if (selected) Color(0xFF243056) else Color.Transparent, RoundedCornerShape(8.dp))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .focusable()
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) { Text(label, color = Color.White, fontSize = 15.sp, maxLines = 1) }
}
