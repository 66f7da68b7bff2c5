/*
 * Builds the home screen. It collects favourites and playback history from the user DAO, runs
 * homeLoad to fill the section list and loading flag, and keeps the sections fresh with a refresh
 * loop. Background picks go out through the two background states. Sections, the loading flag, the
 * cache holder, background URLs and row scroll states are remembered per user profile and
 * playlist, so switching either one starts an empty home. A click launches openHomeEntry on the
 * passed scope, which looks up the stream in the catalog and either plays it or fills the detail
 * states that open a fiche.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accueil : les rangées de [homeLoad] (cache, rails rapides puis lents, filtres parental et de
 * visibilité), une [SectionRowContent] par section ; le fond tournant vient de [loadHomeBackgrounds].
 * OK sur une chaîne ou une radio la lance ([HomeEntryPlayHandler]), sur un film ou une série en ouvre
 * la fiche (états de détail de la racine).
 */
@Composable
internal fun AppRootHomeContentHost(
    activeUserProfileId: String,
    playlistName: String,
    liveDataVersion: Int,
    homeEntryNonce: Int,
    homeTopResetNonce: Int,
    appLaunchElapsedRealtimeMs: Long,
    prefs: SharedPreferences,
    uiTuning: UiTuning,
    homeBgLiveUrlState: MutableState<String>,
    homeBgLogoUrlsState: MutableState<List<String>>,
    activePlaylistId: String,
    userSettingsDao: UserDao,
    catalogDao: IptvDao,
    homeRestoreFocusKey: String?,
    homeRestoreFocusTrigger: Int,
    homeRestoreFocusKeyState: MutableState<String?>,
    hasPlaybackItem: Boolean,
    suspendNonCriticalPlaybackWork: Boolean,
    scope: CoroutineScope,
    uiState: AppRootUiState,
    playbackState: AppRootPlaybackUiState,
    xtreamConnection: AppRootXtreamConnection,
    posterActions: AppRootPosterActions,
    catalogActions: AppRootLiveRadioCatalogActions,
    liveInfoActions: AppRootLiveInfoActions,
    liveActions: AppRootLiveActionController,
    radioPlaybackActions: AppRootRadioPlaybackActions,
    playingState: MutableState<PlayingItem?>,
    paneDepthState: MutableState<Int>,
    vodDetailsEntryState: MutableState<PosterEntry?>,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    seriesDetailsLoadingState: MutableState<Boolean>,
    seriesDetailsErrorState: MutableState<String?>,
    seriesDetailsSeriesIdState: MutableState<Int?>,
    seriesDetailsPosterUrlState: MutableState<String?>,
    seriesDetailsEntryState: MutableState<PosterEntry?>,
) {
    // Cache key built from name and id: playlist "Main" with id "42" gives "Main__42", so two
    // playlists that share a name still get separate caches.
    val homeCacheScope = "${playlistName}__${activePlaylistId}"
    // remember keeps the first flow obtained for this DAO, so recomposition keeps collecting the
    // same flow instead of restarting on a new one; emptyList is shown until the first emission.
    val favorites = userSettingsDao.observeFavorites().let { remember(userSettingsDao) { it } }.collectAsState(emptyList())
    val playbacks = userSettingsDao.observePlaybacks().let { remember(userSettingsDao) { it } }.collectAsState(emptyList())
    // Keyed on profile and playlist, so a change of either drops the old sections; the loading
    // flag below is reset the same way, so the loading text shows again.
    val sections = remember(activeUserProfileId, activePlaylistId) { mutableStateOf<List<HomeSection>>(emptyList()) }
    val loading = remember(activeUserProfileId, activePlaylistId) { mutableStateOf(true) }
    // One-slot holder passed to homeLoad; writing into it does not trigger recomposition, unlike a
    // MutableState.
    val initialHomeCacheHolder = remember(activeUserProfileId, activePlaylistId) { arrayOfNulls<List<HomeSection>>(1) }
    val localBackgroundUrls = remember(activeUserProfileId, activePlaylistId) { mutableStateOf<List<String>>(emptyList()) }
    // Reloads on a change of profile, playlist, live data version or home entry nonce, and on
    // every new favourites or playback list. A key change cancels the running load before the new
    // one starts.
    LaunchedEffect(activeUserProfileId, activePlaylistId, liveDataVersion, homeEntryNonce, favorites.value, playbacks.value) {
        homeLoad(
            prefs, activeUserProfileId, activePlaylistId, initialHomeCacheHolder, catalogDao, appLaunchElapsedRealtimeMs,
            homeCacheScope, uiState.unlockedParentalCategories, sections, loading, favorites, playbacks
        )
    }
    // Restarted when suspendNonCriticalPlaybackWork flips, because the flag is passed by value and
    // the running loop would otherwise keep the old value.
    LaunchedEffect(activeUserProfileId, activePlaylistId, suspendNonCriticalPlaybackWork) {
        refreshHomeSectionsLoop(
            prefs, suspendNonCriticalPlaybackWork, sections, activeUserProfileId, catalogDao, favorites, playbacks,
            activePlaylistId, uiState.unlockedParentalCategories
        )
    }
    // Backgrounds are recomputed whenever the section list changes.
    LaunchedEffect(sections.value, suspendNonCriticalPlaybackWork) {
        // While non-critical work is suspended the effect returns at once, and the current
        // background states stay as they are.
        if (suspendNonCriticalPlaybackWork) return@LaunchedEffect
        // A null live URL is stored as an empty string; the logo list is stored as given.
        loadHomeBackgrounds(
            onBackgroundChanged = { liveUrl, urls ->
                homeBgLiveUrlState.value = liveUrl.orEmpty()
                homeBgLogoUrlsState.value = urls
            },
            appLaunchElapsedRealtimeMs, scope, sections, localBackgroundUrls, catalogDao
        )
    }
    val columnState = rememberLazyListState()
    // The starting value 0 does not scroll; each later increment jumps the column back to the
    // first row.
    LaunchedEffect(homeTopResetNonce) { if (homeTopResetNonce > 0) columnState.scrollToItem(0) }
    // Row scroll states are kept per section key in a plain map and reset with the profile or
    // playlist; the map is not observable, so adding to it causes no recomposition.
    val perSectionRowStates = remember(activeUserProfileId, activePlaylistId) { mutableMapOf<String, LazyListState>() }
    val targetHomeFocusRequester = remember { FocusRequester() }
    // Focus is requested only for a positive trigger with a known key. runCatching absorbs the
    // exception requestFocus throws when the requester is not attached to any composed item yet.
    LaunchedEffect(homeRestoreFocusTrigger) {
        if (homeRestoreFocusTrigger > 0 && homeRestoreFocusKey != null) runCatching { targetHomeFocusRequester.requestFocus() }
    }
    val showHomeLayoutDialog = remember { mutableStateOf(false) }
    val onRememberFocusKey: (String) -> Unit = remember(homeRestoreFocusKeyState) { { homeRestoreFocusKeyState.value = it } }
    // Remembered against the DAO, connection and actions, so rows receive the same lambda across
    // recompositions; each click runs in its own coroutine on scope.
    val stableHomeEntryClick: (HomeEntry) -> Unit = remember(catalogDao, xtreamConnection, liveActions, radioPlaybackActions) {
        { entry ->
            scope.launch {
                openHomeEntry(
                    entry, catalogDao, xtreamConnection, liveActions, radioPlaybackActions, vodDetailsEntryState,
                    seriesDetailsSeriesIdState, seriesDetailsPosterUrlState, seriesDetailsEntryState
                )
            }
        }
    }
    val items = sections.value
    // While the list is empty, shows the loading text, or the home title once loading has ended
    // with no sections.
    if (items.isEmpty()) {
        Text(
            if (loading.value) "Préparation de l'accueil..." else sectionTitle(Section.HOME),
            color = Color.White, fontSize = 20.sp, modifier = Modifier.fillMaxSize()
        )
        return
    }
    val rowContent = SectionRowContent(
        items, perSectionRowStates, homeRestoreFocusKey, uiTuning, columnState, scope, onRememberFocusKey,
        targetHomeFocusRequester, showHomeLayoutDialog, stableHomeEntryClick
    )
    LazyColumn(state = columnState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // Rows are keyed by section key, so scroll and focus stay with a section when the list is
        // reordered.
        items(count = items.size, key = { items[it].key }) { index -> rowContent(this, index) }
    }
}

/** Chaînes et radios par [HomeEntryPlayHandler] ; films et séries ouvrent leur fiche. */
private suspend fun openHomeEntry(
    entry: HomeEntry,
    catalogDao: IptvDao,
    xtreamConnection: AppRootXtreamConnection,
    liveActions: AppRootLiveActionController,
    radioPlaybackActions: AppRootRadioPlaybackActions,
    vodDetailsEntryState: MutableState<PosterEntry?>,
    seriesDetailsSeriesIdState: MutableState<Int?>,
    seriesDetailsPosterUrlState: MutableState<String?>,
    seriesDetailsEntryState: MutableState<PosterEntry?>,
) {
    // Maps each home kind to its catalog content type; the when is exhaustive, so a new
    // HomeEntryKind does not compile until it is mapped here.
    val type = when (entry.kind) {
        HomeEntryKind.LIVE -> ContentType.LIVE
        HomeEntryKind.RADIO -> ContentType.RADIO
        HomeEntryKind.VOD -> ContentType.VOD
        HomeEntryKind.SERIES -> ContentType.SERIES
    }
    // An entry that is no longer in the catalog is ignored, with no message.
    val stream: StreamEntity = catalogDao.getStreamById(type.name, entry.id) ?: return
    // api may be null. In that case radio does nothing, and films or series get an empty url in
    // their poster entry.
    val api = xtreamConnection.buildApiOrNull()
    when (type) {
        // HomeEntryPlayHandler receives both callbacks and is invoked with the entry. The live
        // callback zaps with the stream converted as LIVE. The radio callback starts background
        // playback with a live URL built from the stream id and container extension.
        ContentType.LIVE, ContentType.RADIO -> HomeEntryPlayHandler(
            type = type.name,
            onPlayLive = { liveActions.zapFullscreenToChannel(appRootStreamEntityToXtream(ContentType.LIVE, stream)) },
            stream = stream,
            onPlayRadio = {
                if (api != null) radioPlaybackActions.startRadioBackground(
                    RadioNowPlaying(stream.id, stream.name, api.buildLiveUrl(stream.id, stream.containerExtension), stream.icon, stream.epgChannelId, stream.categoryId)
                )
            }
        ).invoke(entry)
        ContentType.VOD -> vodDetailsEntryState.value = stream.toHomePosterEntry(type, api?.buildVodUrl(stream.id, stream.containerExtension))
        // All three series states are filled from the same stream, so the details view gets a
        // matching id, poster and entry.
        ContentType.SERIES -> {
            seriesDetailsSeriesIdState.value = stream.id
            seriesDetailsPosterUrlState.value = stream.icon
            seriesDetailsEntryState.value = stream.toHomePosterEntry(type, api?.buildSeriesUrl(stream.id, stream.containerExtension))
        }
    }
}

/**
 * A null serverAddedAtMs becomes 0 and a null url becomes an empty string; the other fields are
 * copied as they are.
 */
private fun StreamEntity.toHomePosterEntry(type: ContentType, url: String?): PosterEntry = PosterEntry(
    id = id, title = name, url = url.orEmpty(), contentType = type, posterUrl = icon, year = year, overview = plot,
    rating = rating, genre = genre, categoryId = categoryId, addedAtMs = serverAddedAtMs ?: 0L,
    cast = cast, director = director, releaseDate = releaseDate, providerTmdbId = tmdbId,
)
