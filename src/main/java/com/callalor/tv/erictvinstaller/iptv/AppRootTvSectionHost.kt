/*
 * Builds the live sidebar (special entries, FHD groups, then the account's categories), rebuilds
 * it after favourite changes while keeping the selected category, and plays a channel from the
 * list while saving the last TV state. The section's composable restores the profile's last TV
 * state on entry: it loads the categories and guide, then reselects the saved category and
 * channel. A ready flag holds back sidebar rebuilds until that restore is done. Hovering a channel
 * cancels the previous preview job, starts a delayed live preview and fills the mini guide from a
 * cache or a fetch. Leaving the section stops the preview. A stream set for replay swaps the
 * browser for the replay page, and a long press opens the favourites and groups panel, which bumps
 * a shared tick that makes the section and the panel reread the stores.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** "Favoris directs" in the live sidebar, once both direct favourites and groups exist. */
internal const val LIVE_SIMPLE_FAVORITES_CATEGORY_ID = -19
/** "Groupes FHD", the parent of the FHD groups in the live sidebar. */
internal const val LIVE_FHD_GROUP_PARENT_ID = -14

/**
 * The live sidebar: favourites and their groups, the FHD groups, last channels and all channels,
 * then the account's categories [base] (appRootBuildOrderedLiveCategories' order).
 */
internal fun appRootLiveCategoriesWithSpecials(
    prefs: SharedPreferences,
    profileId: String,
    playlistId: String,
    catalog: AppRootCatalogUiStateBundle,
    base: List<XtreamCategory>,
): List<XtreamCategory> {
    // Favourite entries; the expanded flag decides whether the favourite groups are listed under
    // them.
    val specials = appRootBuildLiveSpecialCategories(
        prefs, profileId, playlistId, catalog.liveFavoriteGroupsExpandedState.value, LIVE_SIMPLE_FAVORITES_CATEGORY_ID, BuildLiveSpecialCategoriesFilter
    )
    // FHD sub-groups, listed only when their parent is expanded.
    val fhd = appRootBuildLiveFhdSubGroupCategories(prefs, profileId, catalog.liveFhdGroupsExpandedState.value, BuildLiveFhdSubGroupCategoriesFilter)
    // The FHD parent appears only when at least one of the profile's group names passes
    // isLiveFhdLabel.
    val hasFhd = TvFavoriteGroupsStore.getGroupNames(prefs, profileId).any(::isLiveFhdLabel)
    return appRootBuildOrderedLiveCategories(specials, fhd, base, hasFhd, LIVE_FHD_GROUP_PARENT_ID, LIVE_SIMPLE_FAVORITES_CATEGORY_ID)
}

/** Shows the live sidebar again (after a favourite or group change), on the same category when it is still listed. */
internal suspend fun appRootRebuildLiveCategories(state: AppRootRenderLayerHostState) {
    val catalog = state.catalogUiState
    val base = catalog.liveBaseCategoriesState.value
    // Before the account's categories are loaded there is nothing to rebuild.
    if (base.isEmpty()) return
    // Null when the selected entry is not a live category, and then no id can match below.
    val selectedId = catalog.categoriesState.value.getOrNull(catalog.selectedCatIndexState.value)?.takeIf { it.type == ContentType.LIVE }?.id
    val cats = appRootLiveCategoriesWithSpecials(
        state.baseState.prefs, state.baseState.activeUserProfileIdState.value, state.baseState.activePlaylistIdState.value, catalog, base
    )
    catalog.categoriesState.value = cats
    // The selected id still listed at 7 gives 7; when it is gone, the first account category
    // (positive id) is used, or 0 when there is none.
    val index = cats.indexOfFirst { it.id == selectedId }.takeIf { it >= 0 } ?: cats.indexOfFirst { it.id > 0 }.coerceAtLeast(0)
    state.loadStreamsFor(ContentType.LIVE, index, MediaPosterSortMode.ORIGIN)
}

/** Plays [stream] from the TV list (launch guard, player screen) and keeps it as the last TV state. */
internal fun AppRootRenderLayerHostState.playLiveFromList(stream: XtreamStream, origin: String) {
    // Without a ready API nothing is played and no state is changed.
    val api = xtreamConnection.readyXtreamApiOrNull(origin) ?: return
    val playback = playbackDetailsState.playbackState
    // Read back by the TV host as the selected channel when there is no restored one.
    playback.lastLiveStreamId = stream.id
    AppRootContentRouterHostKt.handlePlayingItem({ o, item -> launchPlayback(o as String, item as PlayingItem) }, origin, livePlayingItem(api, stream))
    scheduleRecentLiveAfterDwell(stream.id)
    val catalog = catalogUiState
    val cats = catalog.categoriesState.value
    val catIndex = catalog.selectedCatIndexState.value
    // -1 when the channel is not in the loaded list, for example one played from outside the
    // current category.
    val focus = catalog.streamsState.value.indexOfFirst { it.id == stream.id }
    // The save runs in a coroutine after playback has been handed over, so it does not hold up the
    // player.
    scope.launch {
        appRootTvLastStateSave(
            Section.TV, cats, catIndex, null, null, stream.id, 0, focus, false, context,
            baseState.activeUserProfileIdState.value, baseState.serverState.remoteManaged, scope,
        )
    }
}

/**
 * Hôte de la section TV : le navigateur Xtream sur les catégories live (reprises au dernier état
 * TV du profil), la chaîne choisie ouverte dans le lecteur, le mini-guide de la chaîne survolée, et
 * le panneau des favoris et groupes d'une chaîne (OK long).
 */
@Composable
internal fun AppRootTvSectionHost(state: AppRootRenderLayerHostState, playerReplay: PlayerReplayController? = null) {
    val catalog = state.catalogUiState
    val base = state.baseState
    val runtime = state.runtimeState
    val playback = state.playbackDetailsState.playbackState
    val prefs = base.prefs
    val profileId = base.activeUserProfileIdState.value
    // A scope tied to this composition; the dispose callback below uses state.scope, since this
    // one is cancelled when the section leaves.
    val scope = rememberCoroutineScope()
    // False during the restore; it gates the sidebar rebuild effect and the first draw of the
    // browser.
    val ready = remember { mutableStateOf(false) }
    // Channel from the saved state; cleared once the user picks a category or plays a channel,
    // after which lastLiveStreamId takes over.
    val restoredStreamId = remember { mutableStateOf<Int?>(null) }
    // Jeton du guide XMLTV chargé à l'entrée : les lignes de chaînes relisent alors leur programme.
    val epgForegroundRefreshToken = remember { mutableStateOf(0L) }
    // Runs again on a profile change or a category reorder, restoring from the start each time.
    LaunchedEffect(profileId, base.uiState.categoryOrderTick) {
        ready.value = false
        val last = TvLastStateStore.load(state.context, profileId)
        state.loadXtream(ContentType.LIVE)
        // Loads the live categories again only when they or the selected one's channels are still
        // missing, then the XMLTV guide.
        val playlistId = base.activePlaylistIdState.value
        tvSectionInitialLoad(
            scope, catalog.subscriptionChangeInFlightState.value, catalog.syncOverlayState.value,
            state.xtreamConnection::buildApiOrNull, catalog.epgLoadingState.value, catalog.categoriesState,
            catalog.selectedCatIndexState, catalog.streamsState, catalog.loadingState, state.enterAppActions::loadXtreamSafely,
            { if (state.xmlEpgStore.loadedForPlaylistId != playlistId) state.xmlEpgStore.reloadFromDisk(playlistId) },
            epgForegroundRefreshToken,
        )
        // When FHD groups changed, the sidebar is rebuilt before the saved category is looked up,
        // so the index is found in the final list.
        if (state.catalogActions.refreshFranceFhdGroups(prefs, profileId)) appRootRebuildLiveCategories(state)
        val cats = catalog.categoriesState.value
        // A saved id "123" found at index 5 gives 5; a non-numeric or unlisted id gives -1 and
        // leaves the selection alone.
        val index = last.categoryId.toIntOrNull()?.let { id -> cats.indexOfFirst { it.type == ContentType.LIVE && it.id == id } } ?: -1
        // Streams are loaded only when the saved category is not already the selected one.
        if (index >= 0 && index != catalog.selectedCatIndexState.value) state.loadStreamsFor(ContentType.LIVE, index, MediaPosterSortMode.ORIGIN)
        restoredStreamId.value = last.streamId.toIntOrNull()
        ready.value = true
    }
    val favTick = catalog.favTvTickState.value
    // Rebuilds on a favourite change or an expand toggle, but not before the restore ends, so it
    // cannot race the initial load.
    LaunchedEffect(favTick, catalog.liveFavoriteGroupsExpandedState.value, catalog.liveFhdGroupsExpandedState.value) {
        if (ready.value) appRootRebuildLiveCategories(state)
    }
    // Categories of another content type left over from another section show an empty browser
    // until live ones arrive.
    val categories = catalog.categoriesState.value.takeIf { cats -> cats.any { it.type == ContentType.LIVE } }.orEmpty()
    val streams = if (categories.isEmpty()) emptyList() else catalog.streamsState.value
    val favoriteIds = remember(favTick, profileId) { TvRadioFavoritesStore.getIds(prefs, profileId, ContentType.LIVE).toSet() }
    // Maps each channel id to one initial per group holding it: with {"Sport": [1, 2], "News":
    // [2]}, channel 1 gets one entry and channel 2 gets two.
    val groupIcons = remember(favTick, profileId) {
        TvFavoriteGroupsStore.getMemberships(prefs, profileId).entries
            .flatMap { (group, ids) -> ids.map { it to mediaFavoriteGroupInitial(group) } }
            .groupBy({ it.first }, { it.second })
    }
    val selectedId = restoredStreamId.value ?: playback.lastLiveStreamId
    // Live preview on focus: the hovered channel plays on the shared live session after 120 ms;
    // leaving the section stops it.
    val previewJob = remember { mutableStateOf<Job?>(null) }
    // On leaving: the pending preview and the shared live job are cancelled, the preview window is
    // cleared, and the stop runs on state.scope since the local scope is cancelled by then.
    DisposableEffect(Unit) {
        onDispose {
            previewJob.value?.cancel()
            playback.sharedLivePlayJob?.cancel()
            runtime.livePreviewState.value = null
            state.scope.launch(block = LivePreviewStopAction(runtime))
        }
    }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(sectionTitle(Section.TV), color = Color.White, fontSize = 24.sp, modifier = Modifier.weight(1f))
            runtime.livePreviewState.value?.let { TvLivePreviewWindow(state, it) }
        }
        // Until the restore ends with no live category, only the title row is shown.
        if (!ready.value && categories.isEmpty()) return@Column
        // A replay channel replaces the browser with the replay page.
        playback.tvReplayChannel?.let { AppRootTvReplayPage(state, it, playerReplay); return@Column }
        XtreamBrowser(
            title = "TV",
            categories = categories,
            selectedCatIndex = catalog.selectedCatIndexState.value,
            streams = streams,
            selectedStreamId = selectedId,
            initialStreamIndex = streams.indexOfFirst { it.id == selectedId }.coerceAtLeast(0),
            epgCache = state.epgNowNextCache,
            epgStore = state.xmlEpgStore,
            epgRefreshToken = epgForegroundRefreshToken.value,
            epgVersion = playback.liveMiniEpgRequestToken,
            favoriteIds = favoriteIds,
            groupIconsById = groupIcons,
            hoveredTitle = runtime.hoveredEpgTitleState.value,
            hoveredPrograms = runtime.hoveredEpgState.value,
            numberedItemLabel = "Chaîne",
            menuTakesFocus = false,
            onCategorySelected = { index ->
                val category = categories.getOrNull(index) ?: return@XtreamBrowser
                when (category.id) {
                    -10 -> catalog.liveFavoriteGroupsExpandedState.value = true
                    // -10 only ever expands the favourite groups, while the FHD parent toggles;
                    // both flags are keys of the rebuild effect above, which keeps the clicked
                    // entry selected.
                    LIVE_FHD_GROUP_PARENT_ID -> catalog.liveFhdGroupsExpandedState.value = !catalog.liveFhdGroupsExpandedState.value
                }
                restoredStreamId.value = null
                scope.launch { state.loadStreamsFor(ContentType.LIVE, index, MediaPosterSortMode.ORIGIN) }
            },
            onHover = { stream ->
                playback.focusedLiveStreamId = stream.id
                previewJob.value?.cancel()
                val task = DelayedLivePreviewTask({ state.startTvLivePreview(it) }, stream)
                previewJob.value = scope.launch { task(this) }
                state.hoveredEpgCache.get(stream.id)?.let {
                    // A cached guide shows at once; the preview started just above is the only one
                    // pending, since each hover cancels the previous job.
                    runtime.hoveredEpgTitleState.value = stream.name
                    runtime.hoveredEpgState.value = it
                } ?: run {
                    // On a miss the previous channel's programmes are cleared first, so they are
                    // not shown under the new title while the fetch runs.
                    runtime.hoveredEpgTitleState.value = stream.name
                    runtime.hoveredEpgState.value = emptyList()
                    scope.launch {
                        // The fetched programmes are handed to applyLiveEpgToCurrentUi.
                        val programs = state.liveInfoActions.loadLiveEpgWithXtreamFallback(stream, 4, "hover")
                        state.liveInfoActions.applyLiveEpgToCurrentUi(stream, programs)
                    }
                }
            },
            onPlay = { stream ->
                restoredStreamId.value = null
                state.playLiveFromList(stream, "tv_list")
            },
            onStreamLongPress = { catalog.showTvFavoriteGroupsDialogForState.value = it },
            onCategoryLongPress = { category ->
                catalog.categoryManageDialogState.value = CategoryManageRequest(ContentType.LIVE, state.categoryActions.categoryManageTargetForOrderCategory(ContentType.LIVE, category), category.name, category)
            },
        )
    }
    // Shown while a channel is set; closing sets it back to null.
    catalog.showTvFavoriteGroupsDialogForState.value?.let { stream ->
        TvFavoriteGroupsPanel(state, stream) { catalog.showTvFavoriteGroupsDialogForState.value = null }
    }
    // The FHD candidates dialog appears only when there are candidates.
    catalog.franceFhdGroupCandidatesDialogState.value.takeIf { it.isNotEmpty() }?.let { FranceFhdGroupsDialog(state, it) }
}

/**
 * Favoris et groupes d'une chaîne : favori direct, appartenance à chaque groupe du profil, et un
 * nouveau groupe qui la reçoit aussitôt. Retour ferme le panneau.
 */
@Composable
private fun TvFavoriteGroupsPanel(state: AppRootRenderLayerHostState, stream: XtreamStream, onClose: () -> Unit) {
    val prefs = state.baseState.prefs
    val profileId = state.baseState.activeUserProfileIdState.value
    val catalog = state.catalogUiState
    val tick = catalog.favTvTickState.value
    // Each remember is keyed on the tick, so every favourite change reread from the stores
    // refreshes the panel's labels.
    val groups = remember(tick) { TvFavoriteGroupsStore.getGroupNames(prefs, profileId) }
    // Held in state so that a group pill can update it before the tick-driven reread.
    val streamGroups = remember(tick) { mutableStateOf(TvFavoriteGroupsStore.getGroupsForStream(prefs, profileId, stream.id)) }
    val isFavorite = remember(tick) { stream.id in TvRadioFavoritesStore.getIds(prefs, profileId, ContentType.LIVE) }
    val simpleFavorite = remember(tick) { mutableStateOf(isFavorite) }
    val groupNames = remember(tick) { mutableStateOf(groups) }
    val favoriteRequester = remember { FocusRequester() }
    // The panel takes the focus on its first row: the next OK is the panel's, not the channel's behind it. The OK
    // held to open it is released here: a release whose press the panel did not see picks nothing.
    LaunchedEffect(Unit) { requestFavoriteFocus(favoriteRequester) }
    // A plain array: the key callback can set it without causing recomposition.
    val okPressSeen = remember { booleanArrayOf(false) }
    val scope = rememberCoroutineScope()
    val newName = remember { mutableStateOf("") }
    val back = remember(onClose) { DialogBackKeyHandler(true, onClose) }
    // Bumping the tick refreshes this panel and the host's favourite ids, group icons and sidebar;
    // the profile backup is then scheduled.
    fun changed() {
        catalog.favTvTickState.value++
        state.scheduleProfileDataBackup(false)
    }
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.width(420.dp).background(Color(0xFF141C2E), RoundedCornerShape(14.dp)).padding(16.dp).onKeyEvent { back(it) }
                .onPreviewKeyEvent { e ->
                    if (e.key == Key.DirectionCenter && e.type == KeyEventType.KeyDown && e.nativeKeyEvent.repeatCount == 0) okPressSeen[0] = true
                    // Consumes an OK release whose press the panel never saw, namely the end of
                    // the long press that opened it; that press's repeats arrive with repeatCount
                    // above 0 and are not counted.
                    e.key == Key.DirectionCenter && e.type == KeyEventType.KeyUp && !okPressSeen[0]
                },
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(stream.name, color = Color.White, fontSize = 18.sp)
            // The label and the toggled value come from the state at the last tick; OK stores the
            // opposite, and changed() rereads it.
            FocusListItem(text = if (isFavorite) "Retirer des favoris" else "Ajouter aux favoris", selected = isFavorite, modifier = Modifier.focusRequester(favoriteRequester), onClick = {
                confirmSimpleTvFavorite(prefs, profileId, stream, !isFavorite)
                changed()
            })
            // One row per group of the profile, its pill adds the channel to the group or takes it out (FavoriteGroupItem).
            val groupRow = FavoriteGroupItem(
                groups, HashSet(streamGroups.value), streamGroups, simpleFavorite, scope, prefs, profileId, stream,
                state.favoriteGroupActions::toggleTvFavoriteGroupMembership, groupNames, { catalog.favTvTickState.value++ },
                state.catalogActions::rebuildLiveCategories, { scope.launch { state.catalogActions.refreshCurrentLiveSpecialCategoryIfNeeded() } },
                state.scheduleProfileDataBackup, favoriteRequester,
            )
            // Capped at 240 dp, so many groups scroll inside the panel instead of pushing the
            // buttons out.
            LazyColumn(modifier = Modifier.heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(groups.size) { groupRow(this, it) }
            }
            TextField(
                value = newName.value,
                onValueChange = { newName.value = it },
                label = { Text("Nouveau groupe") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            FocusListItem(text = "Créer le groupe", selected = false, onClick = {
                if (newName.value.isNotBlank()) {
                    state.createStreamFavoriteGroupFromDialog(ContentType.LIVE, stream, newName.value) { newName.value = "" }
                }
            })
            // Closes like Back does, through the same onClose.
            FocusListItem(text = "Fermer", selected = false, onClick = onClose)
        }
    }
}
