/*
 * Composes the player's root: it reads iptv_prefs and the migrated configuration once, then
 * creates grouped MutableState bundles (base, navigation, connection, playback details, runtime
 * and catalog UI) that every controller below receives and shares. Controllers are remembered in
 * dependency order; those keyed on the active profile, the active playlist, or the DAOs and
 * repository derived from them are rebuilt when those ids change, while the others live as long as
 * this composition. Effects run data migration, the remote bootstrap and account refresh requests.
 * The render state is rebuilt on each recomposition and drives the key handler, the profile
 * chooser or the main render host, with the toast host drawn over both.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalLifecycleOwner
import com.callalor.tv.erictvinstaller.DnsConnectionDetector
import com.callalor.tv.erictvinstaller.PrivateDnsUtils
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import kotlinx.coroutines.launch
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteConfigPrefs
import com.callalor.tv.erictvinstaller.iptv.remote.TvPreferencesSyncManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Racine du lecteur : lit iptv_prefs et la configuration, crée les états et leurs regroupements,
 * puis affiche le choix de profil au démarrage ou l'écran principal.
 */
@Composable
internal fun AppRoot(activity: IptvMainActivity) {
    // Remembered so that every state and controller below shares one SharedPreferences instance.
    // It is the same iptv_prefs file that AiSearchClient reads its tokens and proxy address from.
    val prefs = remember { activity.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE) }
    // Read only on the first composition; later changes to profiles or playlists reach the UI
    // through the states below, not through this snapshot.
    val config = remember { AppConfigStore.ensureMigrated(prefs) }
    // Startup always begins in CHOOSE mode.
    val uiState = remember { AppRootUiState(StartupMode.CHOOSE) }
    val serverState = remember {
        // The active subscription is the playlist whose id equals activePlaylistId. When none
        // matches, every account field below starts as an empty string.
        val playlist = config.playlists.firstOrNull { it.id == config.activePlaylistId }
        // Remote-management flags and trailer proxy values come straight from prefs. Tunneling
        // (false) and the compat mode (AUTO) are fixed starting values, not read from storage.
        AppRootServerState(
            initialRemoteManaged = prefs.getBoolean(RemoteConfigPrefs.KEY_REMOTE_MANAGED, false),
            initialRemoteMessage = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_MESSAGE, "").orEmpty(),
            initialPlaylistName = playlist?.name.orEmpty(),
            initialServerUrl = playlist?.server.orEmpty(),
            initialUsername = playlist?.username.orEmpty(),
            initialPassword = playlist?.password.orEmpty(),
            initialUserAgent = playlist?.userAgent.orEmpty(),
            initialTrailerProxyUrl = prefs.getString("trailer_proxy_url", "").orEmpty(),
            initialTrailerProxyToken = prefs.getString("trailer_proxy_token", "").orEmpty(),
            initialPlayerTunnelingEnabled = false,
            initialPlayerVideoCompatMode = PlayerVideoCompatMode.AUTO
        )
    }
    // En-têtes de lecture : l'agent utilisateur du compte actif, s'il y en a un.
    val playbackHeaders = remember { derivedStateOf { serverState.userAgent.takeIf { it.isNotBlank() }?.let { mapOf("User-Agent" to it) } } }
    // Long-lived base state. appLaunchElapsedRealtimeMs is taken from the monotonic clock on the
    // first composition, for the cold-start actions to measure from. The single-slot arrays are
    // mutable holders that start as null jobs and id 0. The account token starts as "" when none
    // is stored.
    val baseState = remember {
        AppRootBaseStateBundle(
            prefs = prefs,
            startupSyncMutex = Mutex(),
            platformScanMutex = Mutex(),
            isFormulerZDevice = DnsConnectionDetector.isFormulerZDevice(activity),
            accountState = AppRootAccountState("", emptyList(), prefs.getString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, "").orEmpty()),
            profileData = ProfileDataUiState(),
            uiState = uiState,
            tmdbApiKey = "YOUR_TMDB_API_KEY",
            tmdbState = AppRootTmdbState(emptyList(), emptyList(), emptyList()),
            uiTuningState = mutableStateOf(AppConfigStore.loadUiTuning(prefs)),
            homeBgLiveUrlState = mutableStateOf<String>(""),
            homeBgLogoUrlsState = mutableStateOf<List<String>>(emptyList()),
            appLaunchElapsedRealtimeMs = SystemClock.elapsedRealtime(),
            menuFocusRequester = FocusRequester(),
            groupFocusRequester = FocusRequester(),
            listFocusRequester = FocusRequester(),
            playlistUrlState = mutableStateOf<String>(""),
            epgUrlState = mutableStateOf<String>(""),
            userProfilesState = mutableStateOf<List<UserProfile>>(config.userProfiles),
            activeUserProfileIdState = mutableStateOf<String>(config.activeUserProfileId),
            playlistsState = mutableStateOf<List<XtreamPlaylist>>(config.playlists),
            activePlaylistIdState = mutableStateOf<String>(config.activePlaylistId),
            liveDwellJobRef = arrayOfNulls(1),
            radioDwellJobRef = arrayOfNulls(1),
            lastScheduledLiveId = IntArray(1),
            lastScheduledRadioId = IntArray(1),
            serverState = serverState
        )
    }
    // Navigation starts on HOME at pane depth 0, with no section recorded from before a search.
    val navigationState = remember {
        AppRootNavigationStateBundle(
            sectionState = mutableStateOf(Section.HOME),
            sectionBeforeSearchState = mutableStateOf<Section?>(null),
            paneDepthBeforeSearchState = mutableStateOf<Int>(0),
            paneDepthState = mutableStateOf<Int>(0)
        )
    }
    // Connection counters and every double-connection flag start at zero or false; the pending
    // launch action starts as null.
    val connectionState = remember {
        AppRootConnectionStateBundle(
            serverConnectionsStateState = mutableStateOf(ServerConnectionsState(0, 0, 0L)),
            doubleConnectionDialogState = mutableStateOf<DoubleConnectionInfo?>(null),
            doubleConnectionAcknowledgedState = mutableStateOf<Boolean>(false),
            doubleConnectionBannerVisibleState = mutableStateOf<Boolean>(false),
            doubleConnectionLectureAcknowledgedState = mutableStateOf<Boolean>(false),
            connectionCounterForegroundPulseState = mutableIntStateOf(0),
            doubleConnectionLastRedAtMsState = mutableStateOf<Long?>(null),
            pendingLaunchActionState = mutableStateOf<(() -> Unit)?>(null),
            vodInitialFocusAppliedState = mutableStateOf(false),
            seriesInitialFocusAppliedState = mutableStateOf(false),
            homeEngineCachePlaylistIdState = mutableStateOf<String?>(null)
        )
    }
    // Every detail page, replay queue, pending stream and TMDB person state starts empty, so
    // nothing is open and no focus is to be restored.
    val playbackDetailsState = remember {
        AppRootPlaybackDetailsStateBundle(
            editorState = mutableStateOf<EditorState?>(null),
            playingState = mutableStateOf<PlayingItem?>(null),
            playbackState = AppRootPlaybackUiState(),
            trailerPlaybackExitNonceState = mutableStateOf<Int>(0),
            activePlaybackMemoryProfileState = mutableStateOf<PlaybackMemoryProfile?>(null),
            replayPlaybackQueueState = mutableStateOf<List<XtreamCatchupProgram>>(emptyList()),
            replayPlaybackQueueChannelIdState = mutableStateOf<Int?>(null),
            replayPlaybackQueueIndexState = mutableStateOf<Int>(0),
            replayOpenBlockedUntilMsState = mutableStateOf<Long>(0L),
            pendingLiveStreamIdState = mutableStateOf<Int?>(null),
            pendingReplayStreamIdState = mutableStateOf<Int?>(null),
            pendingStartPageLiveStreamIdState = mutableStateOf<Int?>(null),
            pendingStartPageRadioStreamIdState = mutableStateOf<Int?>(null),
            seriesDetailsState = mutableStateOf<XtreamSeriesDetails?>(null),
            seriesDetailsLoadingState = mutableStateOf<Boolean>(false),
            seriesDetailsErrorState = mutableStateOf<String?>(null),
            vodDetailsEntryState = mutableStateOf<PosterEntry?>(null),
            vodRestoreFocusEntryIdState = mutableStateOf<Int?>(null),
            vodRestoreFocusNonceState = mutableIntStateOf(0),
            vodGridRestoreContextState = mutableStateOf<PosterGridRestoreContext?>(null),
            homeRestoreFocusKeyState = mutableStateOf<String?>(null),
            homeRestoreFocusTriggerState = mutableIntStateOf(0),
            liveFullscreenReturnHomeOnExitState = mutableStateOf<Boolean>(false),
            seriesDetailsSeriesIdState = mutableStateOf<Int?>(null),
            seriesDetailsPosterUrlState = mutableStateOf<String?>(null),
            seriesDetailsEntryState = mutableStateOf<PosterEntry?>(null),
            seriesRestoreFocusEntryIdState = mutableStateOf<Int?>(null),
            seriesRestoreFocusNonceState = mutableIntStateOf(0),
            seriesGridRestoreContextState = mutableStateOf<PosterGridRestoreContext?>(null),
            similarVodBackStack = mutableStateListOf(),
            similarSeriesBackStack = mutableStateListOf(),
            similarSeriesNavigationNonceState = mutableIntStateOf(0),
            tmdbPersonDialogTargetState = mutableStateOf<TmdbClient.TmdbCastMember?>(null),
            tmdbPersonDialogDataState = mutableStateOf<TmdbClient.TmdbPersonDetails?>(null),
            tmdbPersonDialogLoadingState = mutableStateOf<Boolean>(false),
            tmdbPersonDialogErrorState = mutableStateOf<String?>(null),
            tmdbPersonDialogFocusBioState = mutableStateOf<Boolean>(false),
            tmdbPersonDialogFocusCreditKeyState = mutableStateOf<String?>(null),
            tmdbPersonSearchReturnTargetState = mutableStateOf<TmdbClient.TmdbCastMember?>(null),
            tmdbPersonSearchReturnDataState = mutableStateOf<TmdbClient.TmdbPersonDetails?>(null),
            tmdbPersonSearchReturnErrorState = mutableStateOf<String?>(null),
            tmdbPersonSearchReturnFocusCreditKeyState = mutableStateOf<String?>(null),
            tmdbPersonSearchReturnVodEntryState = mutableStateOf<PosterEntry?>(null),
            tmdbPersonSearchReturnSeriesDetailsState = mutableStateOf<XtreamSeriesDetails?>(null),
            tmdbPersonSearchReturnSeriesLoadingState = mutableStateOf<Boolean>(false),
            tmdbPersonSearchReturnSeriesErrorState = mutableStateOf<String?>(null),
            tmdbPersonSearchReturnSeriesIdState = mutableStateOf<Int?>(null),
            tmdbPersonSearchReturnSeriesPosterUrlState = mutableStateOf<String?>(null),
            tmdbPersonSearchReturnSeriesEntryState = mutableStateOf<PosterEntry?>(null)
        )
    }
    // The radio and live header states are both the single derived playbackHeaders state, so a
    // change of serverState.userAgent updates both. The RADIO playback session is created once
    // here and kept for the whole composition.
    val runtimeState = remember {
        AppRootRuntimeStateBundle(
            parentalTargetDialogState = mutableStateOf<ParentalTarget?>(null),
            parentalPendingTargetState = mutableStateOf<ParentalTarget?>(null),
            parentalPinSetupStepState = mutableStateOf<Int>(0),
            parentalPinCandidateState = mutableStateOf<String>(""),
            showParentalActivationChoiceState = mutableStateOf<Boolean>(false),
            pendingRestoreTvCategoryIdState = mutableStateOf<String>(""),
            pendingRestoreTvStreamIdState = mutableStateOf<Int>(0),
            pendingRestoreTvFocusIndexState = mutableStateOf<Int>(0),
            pendingRestoreRadioCategoryIdState = mutableStateOf<String>(""),
            pendingRestoreRadioStreamIdState = mutableStateOf<Int>(0),
            pendingRestoreRadioFocusIndexState = mutableStateOf<Int>(0),
            hoveredEpgState = mutableStateOf<List<EpgProgram>>(emptyList()),
            hoveredEpgTitleState = mutableStateOf<String?>(null),
            hoverDebounceJobState = mutableStateOf<Job?>(null),
            categoryDebounceJobState = mutableStateOf<Job?>(null),
            vodInfoCache = VodInfoCache.getInstance(),
            catalogArtworkCache = CatalogArtworkCache.getInstance(activity),
            posterDetailJobState = mutableStateOf<Job?>(null),
            posterArtworkJobState = mutableStateOf<Job?>(null),
            posterArtworkPrefetchJobState = mutableStateOf<Job?>(null),
            livePreviewState = mutableStateOf<LivePreviewState?>(null),
            radioNowPlayingState = mutableStateOf<RadioNowPlaying?>(null),
            activity = activity,
            xtreamApiState = mutableStateOf<XtreamApi?>(null),
            radioBackgroundImageChoiceState = mutableStateOf<String>(""),
            radioPlaybackHeadersState = playbackHeaders,
            radioBackgroundSession = VlcPlaybackSession(activity, "RADIO"),
            livePlaybackHeadersState = playbackHeaders,
            sharedLiveSessionState = mutableStateOf<VlcPlaybackSession?>(null),
            sharedLiveStoppedForBackground = mutableStateOf<Boolean>(false)
        )
    }
    // Catalog state that the browser loader, poster window and dialogs write to. Loading, overlays
    // and sync timestamps all start idle.
    val catalogUiState = remember {
        AppRootCatalogUiStateBundle(
            favTvTickState = mutableStateOf<Int>(0),
            favRadioTickState = mutableStateOf<Int>(0),
            epgLoadingState = mutableStateOf<Boolean>(false),
            epgErrorState = mutableStateOf<String?>(null),
            xtreamStreamsByCat = mutableStateMapOf(),
            xtreamErrorState = mutableStateOf<String?>(null),
            categoriesState = mutableStateOf<List<XtreamCategory>>(emptyList()),
            liveBaseCategoriesState = mutableStateOf<List<XtreamCategory>>(emptyList()),
            liveHasNew7DaysState = mutableStateOf<Boolean>(false),
            streamsState = mutableStateOf<List<XtreamStream>>(emptyList()),
            tvStreamManageDialogState = mutableStateOf<StreamManageRequest?>(null),
            showTvFavoriteGroupsDialogForState = mutableStateOf<XtreamStream?>(null),
            tvFavoritePendingCreateForState = mutableStateOf<XtreamStream?>(null),
            franceFhdGroupCandidatesDialogState = mutableStateOf<List<FranceFhdSubGroupCandidate>>(emptyList()),
            franceFhdGroupsLoadingState = mutableStateOf<Boolean>(false),
            radioStreamManageDialogState = mutableStateOf<StreamManageRequest?>(null),
            streamSortDialogState = mutableStateOf<StreamManageRequest?>(null),
            hiddenStreamCategoryRequestState = mutableStateOf<CategoryManageRequest?>(null),
            showRadioOptionsDialogForState = mutableStateOf<XtreamStream?>(null),
            radioFavoritePendingCreateForState = mutableStateOf<XtreamStream?>(null),
            categoryManageDialogState = mutableStateOf<CategoryManageRequest?>(null),
            categoryCreateDialogState = mutableStateOf<CategoryManageRequest?>(null),
            mediaFavoriteCreateGroupDialogState = mutableStateOf<MediaFavoriteCreateGroupRequest?>(null),
            categorySortDialogState = mutableStateOf<CategoryManageRequest?>(null),
            selectedCatIndexState = mutableStateOf<Int>(0),
            liveFavoriteGroupsExpandedState = mutableStateOf<Boolean>(false),
            liveFhdGroupsExpandedState = mutableStateOf<Boolean>(false),
            radioFavoriteGroupsExpandedState = mutableStateOf<Boolean>(false),
            vodFavoriteGroupsExpandedState = mutableStateOf<Boolean>(false),
            seriesFavoriteGroupsExpandedState = mutableStateOf<Boolean>(false),
            vodPlatformGroupsExpandedState = mutableStateOf<Boolean>(false),
            seriesPlatformGroupsExpandedState = mutableStateOf<Boolean>(false),
            loadingState = mutableStateOf<Boolean>(false),
            loadingLabelState = mutableStateOf<String?>(null),
            loadingProgressState = mutableStateOf<Float?>(null),
            syncOverlayState = mutableStateOf<Pair<String, Float>?>(null),
            subscriptionLoadOverlayState = mutableStateOf<Pair<String, Float>?>(null),
            subscriptionChangeInFlightState = mutableStateOf<Boolean>(false),
            epgSyncInFlightState = mutableStateOf<Boolean>(false),
            suppressStartupAutoSyncOnceState = mutableStateOf<Boolean>(false),
            liveUiSyncMsState = mutableStateOf<Long>(0L),
            vodUiSyncMsState = mutableStateOf<Long>(0L),
            seriesUiSyncMsState = mutableStateOf<Long>(0L),
            xmltvUiSyncMsState = mutableStateOf<Long>(0L),
            posterVisibleCountState = mutableStateOf<Int>(0),
            posterHasMoreState = mutableStateOf<Boolean>(false),
            posterLoadedTypeState = mutableStateOf<ContentType?>(null),
            posterLoadedCategoryIdState = mutableStateOf<Int?>(null)
        )
    }
    // Coroutine scope tied to this composition; jobs launched with it are cancelled when AppRoot
    // leaves composition.
    val scope = rememberCoroutineScope()
    val bg = remember { Brush.verticalGradient(listOf(Color(0xFF0B1020), Color(0xFF05070D))) }
    // Reading these two values here makes AppRoot recompose when the profile or playlist changes,
    // which re-keys every remember and LaunchedEffect below that depends on them.
    val activeProfileId = baseState.activeUserProfileIdState.value
    val activePlaylistId = baseState.activePlaylistIdState.value
    // Each profile has its own user database, so the DAO is replaced when the active profile
    // changes.
    val userDao = remember(activeProfileId) { UserDatabase.get(activity, activeProfileId).userDao() }
    // Favourites and playbacks of the older per-subscription databases move once into each profile's own.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Runs once per composition, with the profile and playlist lists as they stand at launch;
        // later changes to those lists do not start it again.
        UserDataMigrator.migrateIfNeeded(activity, prefs, baseState.userProfilesState.value, baseState.playlistsState.value)
    }
    // The catalogue database and repository belong to the active playlist and are replaced with
    // it, and every controller keyed on them is rebuilt in turn.
    val catalogDao = remember(activePlaylistId) { AppDatabase.get(activity, activePlaylistId).iptvDao() }
    val xtreamRepo = remember(activePlaylistId) { XtreamRepository(activity, activePlaylistId) }
    // Compte distant (au démarrage, au changement de profil ou de compte) : état du compte et préférences (bootstrap),
    // reprises du profil, puis migration des reprises de tous les scopes.
    androidx.compose.runtime.LaunchedEffect(activeProfileId, baseState.accountState.token) {
        // Restarts, cancelling the previous run, when the active profile or the account token
        // changes. The bootstrap suspends until it finishes, so the playback pull always runs
        // after it.
        runRemoteBootstrapCompat(activity, prefs, activeProfileId)
        pullPlaybackIfNeeded(activity, userDao, activeProfileId)
    }
    // Keyed on both ids, so a switch of either profile or subscription runs the playback scope
    // migration again.
    androidx.compose.runtime.LaunchedEffect(activeProfileId, activePlaylistId) { migratePlaybackScopesWithRetry(activity, activeProfileId, activePlaylistId) }
    // One store for the whole composition; the playlist id is given per call, as onSyncEpg does.
    val xmlEpgStore = remember { XmlTvEpgStore(activity) }
    // Recreated for each playlist: the platform group switches for VOD and SERIES are read from
    // prefs under that playlist's id, and both sets start empty.
    val platformState = remember(activePlaylistId) {
        AppRootPlatformState(
            emptySet(), emptySet(),
            readPlatformGroupsEnabled(prefs, activePlaylistId, ContentType.VOD),
            readPlatformGroupsEnabled(prefs, activePlaylistId, ContentType.SERIES)
        )
    }
    val connectivity = rememberAppConnectivityState(activity)
    val sectionState = navigationState.sectionState
    val playbackState = playbackDetailsState.playbackState
    val playingState = playbackDetailsState.playingState
    // d. Controllers.
    val coreActions = remember { AppRootNavigationCoreActions(activity) }
    val backupActions = remember { AppRootProfileBackupActions(activity, prefs, scope) }
    val xtreamConnection = remember { AppRootXtreamConnection(activity, serverState, runtimeState.xtreamApiState) }
    val parentalDialogActions = remember { AppRootParentalTargetController(uiState) }
    val startupSyncActions = remember { AppRootXtreamStartupSync(catalogUiState.syncOverlayState) }
    val profileConfigActions = remember { AppRootProfileConfigActions(prefs) }
    val profilePlaylistActions = remember { AppRootProfilePlaylistActions(prefs, serverState) }
    val accountSyncActions = remember { AppRootAccountSyncActions(serverState, xmlEpgStore) }
    val tmdbRefreshActions = remember { AppRootTmdbRefreshActions(prefs, baseState.tmdbState, baseState.tmdbApiKey) }
    val profileRestoreActions = remember { AppRootProfileRestoreActions(activity) }
    val settingsPersistenceActions = remember { AppRootSettingsPersistenceActions(prefs, serverState, baseState.playlistsState, baseState.activePlaylistIdState) }
    // Rebuilt with xtreamRepo, so cache clearing and sync settings act on the active playlist's
    // repository.
    val syncConfigActions = remember(xtreamRepo) { AppRootSyncConfigActions(prefs, xtreamRepo, baseState.activePlaylistIdState, catalogUiState.vodUiSyncMsState, catalogUiState.seriesUiSyncMsState) }
    // Rebuilt when the playlist-scoped platform state or catalogue DAO changes.
    val platformActions = remember(platformState, catalogDao) { AppRootPlatformControlActions(prefs, uiState, platformState, scope, catalogDao, baseState.activePlaylistIdState, backupActions::scheduleProfileDataBackup) }
    val coldStartActions = remember { AppRootColdStartActions(baseState.appLaunchElapsedRealtimeMs, uiState) }
    val playbackLaunchActions = remember { AppRootPlaybackLaunchActions(activity, connectionState) }
    val competingStops = remember { AppRootCompetingPlaybackStopController(runtimeState) }
    // The artwork scope key and the "is playing" check are lambdas, read at call time, so they
    // follow the current playlist, credentials and playback without rebuilding this controller.
    // The TMDB lookup searches series when kind is "tv" and films for anything else, asks for a
    // single hit and returns the first one or null; its last two arguments are ignored.
    val posterActions = remember(catalogDao) {
        AppRootPosterActions(
            runtimeState.catalogArtworkCache,
            { appRootPosterArtworkScopeKey(baseState.activePlaylistIdState.value, serverState.serverUrl, serverState.username, serverState.password) },
            scope,
            { catalogDao },
            { playingState.value != null },
            // Recherche TMDB du titre : séries pour « tv », films sinon ; le premier résultat.
            { kind, rawTitle, _, _ ->
                val key = baseState.tmdbApiKey
                (if (kind == "tv") TmdbClient.searchTvHits(key, rawTitle, 1) else TmdbClient.searchMovieHits(key, rawTitle, 1)).firstOrNull()
            }
        )
    }
    // The shared live session, preview and header states passed here are the same objects the
    // runtime bundle holds, so live preview and fullscreen playback work on one session state.
    val sharedLiveActions = remember {
        AppRootSharedLiveActions(activity, playbackState, scope, runtimeState.livePreviewState, sectionState, playingState, runtimeState.sharedLiveSessionState, runtimeState.livePlaybackHeadersState)
    }
    // Replay pages use the shared xtreamApiState, which startup retry clears to force a new
    // connection.
    val replayActions = remember { AppRootReplayActions(playbackState, scope, runtimeState.xtreamApiState) }
    val radioPauseActions = remember { AppRootRadioPauseActions(playbackState, runtimeState.radioBackgroundSession, runtimeState.radioNowPlayingState) }
    // Radio playback is given the pause controller and the background session created above, so
    // pausing and playing act on the same session and now-playing state.
    val radioPlaybackActions = remember {
        AppRootRadioPlaybackActions(uiState, playbackState, scope, runtimeState.radioBackgroundSession, radioPauseActions, runtimeState.radioNowPlayingState, runtimeState.radioPlaybackHeadersState, playingState, sectionState)
    }
    // Radio zapping walks the current streamsState list and starts the next station through
    // radioPlaybackActions.
    val radioZapActions = remember { AppRootRadioZapActions(runtimeState.radioNowPlayingState, catalogUiState.streamsState, runtimeState.xtreamApiState, radioPlaybackActions) }

    // The only way to change section. The section being left is read before it is overwritten.
    // When SEARCH is the target, the origin section and its pane depth are saved first, because
    // the depth is reset to 0 right after and the return from search needs the old value.
    fun go(target: Section, fromMenu: Boolean) {
        val from = sectionState.value
        uiState.searchNestedReturn.onNavigate(from, target)
        if (target == Section.SEARCH) rememberSearchOrigin(from, navigationState.paneDepthState.value, navigationState.sectionBeforeSearchState, navigationState.paneDepthBeforeSearchState)
        sectionState.value = target
        navigationState.paneDepthState.value = 0
    }
    // Clears replay state before live playback. The three setters empty the replay queue, its
    // channel id and its index in the playback details bundle.
    val clearTvReplayStateForLivePlayback: () -> Unit = {
        appRootClearTvReplayStateForLivePlayback(
            playbackState,
            { playbackDetailsState.replayPlaybackQueueState.value = it },
            { playbackDetailsState.replayPlaybackQueueChannelIdState.value = it },
            { playbackDetailsState.replayPlaybackQueueIndexState.value = it }
        )
    }
    // Process-wide caches from getInstance, shared with other screens and not tied to this
    // composition.
    val hoveredEpgCache = remember { HoveredEpgCache.getInstance() }
    val epgNowNextCache = remember { EpgNowNextCache.getInstance() }
    val categoryPreviewCache = remember { CategoryPreviewCache.getInstance(activity) }
    // Rebuilt when the profile or playlist changes. The PIN hash is looked up on each call from
    // the current profile list, and is null when no profile matches the active id.
    val categoryActions = remember(activeProfileId, activePlaylistId) {
        AppRootCategoryParentalController(
            activity, prefs, activeProfileId, activePlaylistId,
            { baseState.userProfilesState.value.firstOrNull { it.id == baseState.activeUserProfileIdState.value }?.pinHash },
            uiState, backupActions::scheduleProfileDataBackup
        )
    }
    // Loads the visibility rules from prefs on every call. It captures this composition's profile
    // and playlist ids, and the loader that keeps it is keyed on categoryActions, which is rebuilt
    // with those ids, so the loader never holds a filter for an old profile.
    val filterVisibleXtreamStreams: (ContentType, List<XtreamStream>) -> List<XtreamStream> = { type, items ->
        ContentVisibilityFilter.filterXtreamStreams(ContentVisibilityFilter.load(prefs, activeProfileId, activePlaylistId), type, items)
    }
    // Loads a poster page starting from the current visible count, with a page size of 60 for both
    // size arguments. A null window leaves every state unchanged; otherwise all six catalogue
    // states are overwritten together.
    val openPosterWindow: suspend (ContentType, XtreamCategory, MediaPosterSortMode) -> Unit = { type, category, sort ->
        appRootLoadPosterWindow(
            xtreamRepo, type, category.id, catalogUiState.posterVisibleCountState.value, true, sort,
            POSTER_PAGE_SIZE, POSTER_PAGE_SIZE, filterVisibleXtreamStreams
        )?.let { window ->
            catalogUiState.streamsState.value = window.streams
            catalogUiState.posterHasMoreState.value = window.hasMore
            catalogUiState.posterVisibleCountState.value = window.visibleCount
            catalogUiState.posterLoadedTypeState.value = window.loadedType
            catalogUiState.posterLoadedCategoryIdState.value = window.loadedCategoryId
            // Overwritten on every window, so a window whose error is null clears an earlier
            // message.
            catalogUiState.xtreamErrorState.value = window.error
        }
    }
    // Created once with the activity as context.
    val playlistStore = remember { PlaylistStore(activity) }
    // Rebuilt with the playlist's repository or the category controller, and so with every change
    // of profile or playlist, because its ordering, locking and adult-protection callbacks are
    // method references on categoryActions.
    val xtreamBrowserLoader = remember(xtreamRepo, categoryActions) {
        AppRootXtreamBrowserLoaderActions(
            prefs = baseState.prefs,
            xtreamRepo = xtreamRepo,
            activeUserProfileIdState = baseState.activeUserProfileIdState,
            activePlaylistIdState = baseState.activePlaylistIdState,
            catalogUi = catalogUiState,
            ensureAdultCategoriesProtected = categoryActions::ensureAdultCategoriesProtected,
            applyCategoryOrder = categoryActions::applyCategoryOrder,
            filterVisibleXtreamStreams = filterVisibleXtreamStreams,
            applyStreamOrder = categoryActions::applyStreamOrder,
            openPosterWindow = openPosterWindow,
            isCategoryLocked = categoryActions::isCategoryLockedForUi
        )
    }
    // Live and radio catalogue actions go through the loader, so they are rebuilt whenever it is.
    val catalogActions = remember(xtreamBrowserLoader) {
        AppRootLiveRadioCatalogActions(
            catalogUi = catalogUiState,
            xtreamBrowserLoader = xtreamBrowserLoader
        )
    }
    // EPG hover and live info work from the playlist's DAO and repository and the XMLTV store. It
    // also needs categoryActions for the adult-content checks, and it is rebuilt with any of them.
    val liveInfoActions = remember(catalogDao, xtreamRepo, categoryActions) {
        AppRootLiveInfoActions(
            prefs = baseState.prefs,
            uiState = baseState.uiState,
            playbackState = playbackDetailsState.playbackState,
            scope = scope,
            catalogDao = catalogDao,
            xtreamRepo = xtreamRepo,
            xmlEpgStore = xmlEpgStore,
            hoveredEpgCache = hoveredEpgCache,
            activeUserProfileIdState = baseState.activeUserProfileIdState,
            categoriesState = catalogUiState.categoriesState,
            streamsState = catalogUiState.streamsState,
            livePreviewState = runtimeState.livePreviewState,
            playingState = playbackDetailsState.playingState,
            hoveredEpgTitleState = runtimeState.hoveredEpgTitleState,
            hoveredEpgState = runtimeState.hoveredEpgState,
            categoryActions = categoryActions
        )
    }
    // Keyed on liveInfoActions because the EPG refresh lambda calls that instance. A new info
    // controller gives a new live controller, and that in turn rebuilds the zap and pane
    // controllers keyed on it.
    val liveActions = remember(liveInfoActions) {
        AppRootLiveActionController(
            playbackState = playbackDetailsState.playbackState,
            xmlEpgStore = xmlEpgStore,
            sharedLiveActions = sharedLiveActions,
            xtreamApiState = runtimeState.xtreamApiState,
            livePreviewState = runtimeState.livePreviewState,
            categoriesState = catalogUiState.categoriesState,
            selectedCatIndexState = catalogUiState.selectedCatIndexState,
            streamsState = catalogUiState.streamsState,
            onRefreshLiveFullscreenEpgFromStore = { reason -> liveInfoActions.refreshLiveFullscreenEpgFromStore(reason) }
        )
    }
    // Each fullscreen zap runs inside runWithAdultLiveUnlockIfNeeded, so a channel in a protected
    // category asks for unlocking before zapFullscreenToChannel. The lambda's third argument is
    // ignored.
    val liveZapActions = remember(liveActions) {
        AppRootLiveZapActions(
            playbackState = playbackDetailsState.playbackState,
            scope = scope,
            playingState = playbackDetailsState.playingState,
            livePreviewState = runtimeState.livePreviewState,
            streamsState = catalogUiState.streamsState,
            zapFullscreenToChannelWithAdultGuard = { stream, categoryName, _ -> liveInfoActions.runWithAdultLiveUnlockIfNeeded(stream, categoryName) { liveActions.zapFullscreenToChannel(stream) } }
        )
    }
    // Pane moves need the DAO, categories, live actions and catalogue actions of the active
    // playlist, and are rebuilt when any of them changes.
    val paneNavigationActions = remember(catalogDao, categoryActions, liveActions, catalogActions) {
        AppRootPaneNavigationActions(
            scope = scope,
            catalogDao = catalogDao,
            playbackState = playbackDetailsState.playbackState,
            sectionState = navigationState.sectionState,
            paneDepthState = navigationState.paneDepthState,
            playingState = playbackDetailsState.playingState,
            livePreviewState = runtimeState.livePreviewState,
            streamsState = catalogUiState.streamsState,
            categoriesState = catalogUiState.categoriesState,
            selectedCatIndexState = catalogUiState.selectedCatIndexState,
            liveFavoriteGroupsExpandedState = catalogUiState.liveFavoriteGroupsExpandedState,
            liveFhdGroupsExpandedState = catalogUiState.liveFhdGroupsExpandedState,
            activeUserProfileIdState = baseState.activeUserProfileIdState,
            navigationCoreActions = coreActions,
            categoryActions = categoryActions,
            liveActions = liveActions,
            catalogActions = catalogActions,
            xtreamBrowserLoader = xtreamBrowserLoader
        )
    }
    // Restores the screen the user had before opening a search result. It is given every VOD,
    // series and TMDB person state so that it can save and restore them, and it returns to a
    // section through go with fromMenu set to false.
    val searchReturnActions = remember {
        AppRootSearchReturnActions(
            uiState = baseState.uiState,
            playbackState = playbackDetailsState.playbackState,
            scope = scope,
            paneDepthBeforeSearchState = navigationState.paneDepthBeforeSearchState,
            sectionBeforeSearchState = navigationState.sectionBeforeSearchState,
            goCallback = { go(it, false) },
            paneDepthState = navigationState.paneDepthState,
            streamsState = catalogUiState.streamsState,
            livePreviewState = runtimeState.livePreviewState,
            playingState = playbackDetailsState.playingState,
            vodDetailsEntryState = playbackDetailsState.vodDetailsEntryState,
            seriesDetailsState = playbackDetailsState.seriesDetailsState,
            seriesDetailsLoadingState = playbackDetailsState.seriesDetailsLoadingState,
            seriesDetailsErrorState = playbackDetailsState.seriesDetailsErrorState,
            seriesDetailsSeriesIdState = playbackDetailsState.seriesDetailsSeriesIdState,
            seriesDetailsPosterUrlState = playbackDetailsState.seriesDetailsPosterUrlState,
            seriesDetailsEntryState = playbackDetailsState.seriesDetailsEntryState,
            tmdbPersonSearchReturnTargetState = playbackDetailsState.tmdbPersonSearchReturnTargetState,
            tmdbPersonSearchReturnDataState = playbackDetailsState.tmdbPersonSearchReturnDataState,
            tmdbPersonSearchReturnErrorState = playbackDetailsState.tmdbPersonSearchReturnErrorState,
            tmdbPersonSearchReturnFocusCreditKeyState = playbackDetailsState.tmdbPersonSearchReturnFocusCreditKeyState,
            tmdbPersonSearchReturnVodEntryState = playbackDetailsState.tmdbPersonSearchReturnVodEntryState,
            tmdbPersonSearchReturnSeriesDetailsState = playbackDetailsState.tmdbPersonSearchReturnSeriesDetailsState,
            tmdbPersonSearchReturnSeriesLoadingState = playbackDetailsState.tmdbPersonSearchReturnSeriesLoadingState,
            tmdbPersonSearchReturnSeriesErrorState = playbackDetailsState.tmdbPersonSearchReturnSeriesErrorState,
            tmdbPersonSearchReturnSeriesIdState = playbackDetailsState.tmdbPersonSearchReturnSeriesIdState,
            tmdbPersonSearchReturnSeriesPosterUrlState = playbackDetailsState.tmdbPersonSearchReturnSeriesPosterUrlState,
            tmdbPersonSearchReturnSeriesEntryState = playbackDetailsState.tmdbPersonSearchReturnSeriesEntryState,
            tmdbPersonDialogTargetState = playbackDetailsState.tmdbPersonDialogTargetState,
            tmdbPersonDialogDataState = playbackDetailsState.tmdbPersonDialogDataState,
            tmdbPersonDialogErrorState = playbackDetailsState.tmdbPersonDialogErrorState,
            tmdbPersonDialogLoadingState = playbackDetailsState.tmdbPersonDialogLoadingState,
            tmdbPersonDialogFocusCreditKeyState = playbackDetailsState.tmdbPersonDialogFocusCreditKeyState,
            tmdbPersonDialogFocusBioState = playbackDetailsState.tmdbPersonDialogFocusBioState,
            tmdbPersonReturnDetailOnlyKey = TMDB_PERSON_DETAIL_ONLY_KEY,
            clearTvReplayStateForLivePlaybackCallback = clearTvReplayStateForLivePlayback,
            openTvReplayPageCallback = replayActions::openTvReplayPage
        )
    }
    // Opens TMDB person pages and their credits, using the same detail and search-return states as
    // the search return controller and the same detail-only focus key, so that both controllers
    // agree on what a return to the page alone means.
    val personActions = remember {
        AppRootPersonDetailsActions(
            uiState = baseState.uiState,
            scope = scope,
            sectionState = navigationState.sectionState,
            paneDepthState = navigationState.paneDepthState,
            sectionBeforeSearchState = navigationState.sectionBeforeSearchState,
            paneDepthBeforeSearchState = navigationState.paneDepthBeforeSearchState,
            goCallback = { go(it, false) },
            detailOnlyKey = TMDB_PERSON_DETAIL_ONLY_KEY,
            vodDetailsEntryState = playbackDetailsState.vodDetailsEntryState,
            vodRestoreFocusEntryIdState = playbackDetailsState.vodRestoreFocusEntryIdState,
            vodRestoreFocusNonceState = playbackDetailsState.vodRestoreFocusNonceState,
            seriesDetailsState = playbackDetailsState.seriesDetailsState,
            seriesDetailsLoadingState = playbackDetailsState.seriesDetailsLoadingState,
            seriesDetailsErrorState = playbackDetailsState.seriesDetailsErrorState,
            seriesDetailsSeriesIdState = playbackDetailsState.seriesDetailsSeriesIdState,
            seriesDetailsPosterUrlState = playbackDetailsState.seriesDetailsPosterUrlState,
            seriesDetailsEntryState = playbackDetailsState.seriesDetailsEntryState,
            seriesRestoreFocusEntryIdState = playbackDetailsState.seriesRestoreFocusEntryIdState,
            seriesRestoreFocusNonceState = playbackDetailsState.seriesRestoreFocusNonceState,
            tmdbPersonDialogTargetState = playbackDetailsState.tmdbPersonDialogTargetState,
            tmdbPersonDialogDataState = playbackDetailsState.tmdbPersonDialogDataState,
            tmdbPersonDialogErrorState = playbackDetailsState.tmdbPersonDialogErrorState,
            tmdbPersonDialogLoadingState = playbackDetailsState.tmdbPersonDialogLoadingState,
            tmdbPersonDialogFocusBioState = playbackDetailsState.tmdbPersonDialogFocusBioState,
            tmdbPersonDialogFocusCreditKeyState = playbackDetailsState.tmdbPersonDialogFocusCreditKeyState,
            tmdbPersonSearchReturnTargetState = playbackDetailsState.tmdbPersonSearchReturnTargetState,
            tmdbPersonSearchReturnDataState = playbackDetailsState.tmdbPersonSearchReturnDataState,
            tmdbPersonSearchReturnErrorState = playbackDetailsState.tmdbPersonSearchReturnErrorState,
            tmdbPersonSearchReturnFocusCreditKeyState = playbackDetailsState.tmdbPersonSearchReturnFocusCreditKeyState,
            tmdbPersonSearchReturnVodEntryState = playbackDetailsState.tmdbPersonSearchReturnVodEntryState,
            tmdbPersonSearchReturnSeriesDetailsState = playbackDetailsState.tmdbPersonSearchReturnSeriesDetailsState,
            tmdbPersonSearchReturnSeriesLoadingState = playbackDetailsState.tmdbPersonSearchReturnSeriesLoadingState,
            tmdbPersonSearchReturnSeriesErrorState = playbackDetailsState.tmdbPersonSearchReturnSeriesErrorState,
            tmdbPersonSearchReturnSeriesIdState = playbackDetailsState.tmdbPersonSearchReturnSeriesIdState,
            tmdbPersonSearchReturnSeriesPosterUrlState = playbackDetailsState.tmdbPersonSearchReturnSeriesPosterUrlState,
            tmdbPersonSearchReturnSeriesEntryState = playbackDetailsState.tmdbPersonSearchReturnSeriesEntryState
        )
    }
    // Rebuilt with the profile's DAO or with the playlist's DAO, repository or loader, so entering
    // the app uses the current data sources. startupNonCriticalDelayMs is evaluated again each
    // time it is rebuilt.
    val enterAppActions = remember(userDao, catalogDao, xtreamRepo, xtreamBrowserLoader) {
        AppRootEnterAppActions(
            context = activity,
            prefs = baseState.prefs,
            uiState = baseState.uiState,
            serverState = baseState.serverState,
            scope = scope,
            userDao = userDao,
            catalogDao = catalogDao,
            xtreamRepo = xtreamRepo,
            activeUserProfileIdState = baseState.activeUserProfileIdState,
            activePlaylistIdState = baseState.activePlaylistIdState,
            homeRestoreFocusKeyState = playbackDetailsState.homeRestoreFocusKeyState,
            paneDepthState = navigationState.paneDepthState,
            loadingState = catalogUiState.loadingState,
            xtreamErrorState = catalogUiState.xtreamErrorState,
            syncOverlayState = catalogUiState.syncOverlayState,
            pendingLiveStreamIdState = playbackDetailsState.pendingLiveStreamIdState,
            pendingStartPageLiveStreamIdState = playbackDetailsState.pendingStartPageLiveStreamIdState,
            pendingReplayStreamIdState = playbackDetailsState.pendingReplayStreamIdState,
            pendingStartPageRadioStreamIdState = playbackDetailsState.pendingStartPageRadioStreamIdState,
            xtreamBrowserLoader = xtreamBrowserLoader,
            profileRestoreActions = profileRestoreActions,
            goCallback = ::go,
            coldStartActions = coldStartActions,
            xtreamConnection = xtreamConnection,
            accountSyncActions = accountSyncActions,
            hasCachedStartupCatalog = { appRootHasCachedStartupCatalog(activity, prefs, it) },
            readPlaylistScopedSyncMs = { base -> appRootReadPlaylistScopedSyncMs(prefs, base, baseState.activePlaylistIdState.value) },
            startupSyncActions = startupSyncActions,
            profileConfigActions = profileConfigActions,
            tmdbRefreshActions = tmdbRefreshActions,
            startupEnterDelayMs = startupNonCriticalDelayMs(),
            sectionState = navigationState.sectionState
        )
    }
    // Kept in a State so the retry controller always reads the newest enterAppActions, including
    // from work it launched before the last rebuild.
    val currentEnterAppActions = androidx.compose.runtime.rememberUpdatedState(enterAppActions)
    // Retry work is launched in AppLongRunningActionScope.scope instead of this composition's
    // scope. Clearing the cached connection sets xtreamApiState to null, so the next call has to
    // install a new API.
    val startupRetryActions = remember(enterAppActions) {
        AppRootXtreamStartupRetry(
            context = activity,
            launchLongRunning = { block -> AppLongRunningActionScope.scope.launch { block() } },
            invalidateConnectionCache = { runtimeState.xtreamApiState.value = null },
            savePrefs = {},
            xtreamConnection = xtreamConnection,
            activePlaylistIdState = baseState.activePlaylistIdState,
            playlistsState = baseState.playlistsState,
            serverState = baseState.serverState,
            uiState = baseState.uiState,
            xtreamErrorState = catalogUiState.xtreamErrorState,
            syncOverlayState = catalogUiState.syncOverlayState,
            subscriptionLoadOverlayState = catalogUiState.subscriptionLoadOverlayState,
            accountSyncActions = accountSyncActions,
            settingsPersistenceActions = settingsPersistenceActions,
            startupSyncActions = startupSyncActions,
            profileConfigActions = profileConfigActions,
            tmdbRefreshActions = tmdbRefreshActions,
            enterAppActions = currentEnterAppActions
        )
    }
    // Favourite group membership is stored per profile; the id is read from the shared state at
    // call time.
    val favoriteGroupActions = remember {
        AppRootFavoriteGroupActions(
            prefs = baseState.prefs,
            activeUserProfileIdState = baseState.activeUserProfileIdState
        )
    }
    // Relit les abonnements enregistrés et recopie l'actif dans l'état serveur.
    fun reloadConfigSnapshot() {
        // Rereads the stored subscriptions (after migrating them if needed) and writes the list
        // and the active id into the shared states.
        val (activeId, playlists) = XtreamPlaylists.ensureMigrated(prefs)
        baseState.playlistsState.value = playlists
        baseState.activePlaylistIdState.value = activeId
        // The server fields are only overwritten when the active id matches a stored playlist;
        // otherwise they keep their previous values.
        playlists.firstOrNull { it.id == activeId }?.let {
            serverState.playlistName = it.name; serverState.serverUrl = it.server; serverState.username = it.username
            serverState.password = it.password; serverState.userAgent = it.userAgent.orEmpty()
        }
        // Read again in every case, because login and logout can change remote management without
        // changing playlists.
        serverState.remoteManaged = prefs.getBoolean(RemoteConfigPrefs.KEY_REMOTE_MANAGED, false)
    }
    // Account login reloads the configuration through reloadConfigSnapshot once playlists change,
    // so the server state follows the new account.
    val accountLoginActions = remember { AppRootAccountLoginActions(profilePlaylistActions, baseState.accountState, ::reloadConfigSnapshot) }
    // Not remembered: built again on every recomposition, so derived flags such as
    // threePaneSection, showMainMenu (true only when nothing is playing),
    // suspendNonCriticalPlaybackWork, dnsReady and internetReady always reflect the current state.
    val renderState = AppRootRenderLayerHostState(
        context = activity,
        baseState = baseState,
        navigationState = navigationState,
        connectionState = connectionState,
        playbackDetailsState = playbackDetailsState,
        runtimeState = runtimeState,
        catalogUiState = catalogUiState,
        scope = scope,
        bg = bg,
        effectiveStartupMode = uiState.startupMode,
        userDao = userDao,
        catalogDao = catalogDao,
        xtreamRepo = xtreamRepo,
        playlistStore = playlistStore,
        xmlEpgStore = xmlEpgStore,
        epgNowNextCache = epgNowNextCache,
        hoveredEpgCache = hoveredEpgCache,
        categoryPreviewCache = categoryPreviewCache,
        userActionPriority = UserActionPriority.getInstance(),
        homeWarmupFavorites = emptyList(),
        homeWarmupPlaybacks = emptyList(),
        platformState = platformState,
        dpadEnabled = true,
        threePaneSection = coreActions.isThreePane(sectionState.value),
        showMainMenu = playingState.value == null,
        sharedLiveFullscreenActive = false,
        zapPreviewLabel = "",
        suspendNonCriticalPlaybackWork = playingState.value != null,
        radioSleepRemainingMs = 0L,
        dnsReady = connectivity.dnsActive,
        internetReady = connectivity.systemValidated,
        xtreamConnection = xtreamConnection,
        categoryActions = categoryActions,
        parentalDialogActions = parentalDialogActions,
        catalogActions = catalogActions,
        liveInfoActions = liveInfoActions,
        liveActions = liveActions,
        liveZapActions = liveZapActions,
        replayActions = replayActions,
        sharedLiveActions = sharedLiveActions,
        posterActions = posterActions,
        searchReturnActions = searchReturnActions,
        paneNavigationActions = paneNavigationActions,
        enterAppActions = enterAppActions,
        accountSyncActions = accountSyncActions,
        accountLoginActions = accountLoginActions,
        startupSyncActions = startupSyncActions,
        startupRetryActions = startupRetryActions,
        profileConfigActions = profileConfigActions,
        profilePlaylistActions = profilePlaylistActions,
        platformActions = platformActions,
        personActions = personActions,
        playbackLaunchActions = playbackLaunchActions,
        radioPlaybackActions = radioPlaybackActions,
        radioPauseActions = radioPauseActions,
        radioZapActions = radioZapActions,
        favoriteGroupActions = favoriteGroupActions,
        syncConfigActions = syncConfigActions,
        settingsPersistenceActions = settingsPersistenceActions,
        go = ::go,
        isThreePane = coreActions::isThreePane,
        returnToLauncher = coreActions::returnToLauncher,
        openDnsSettings = { PrivateDnsUtils.openProviderHostname(activity) },
        loadXtream = { type -> xtreamBrowserLoader.loadXtream(type) },
        loadStreamsFor = { type, index, sort -> appRootLoadStreamsWithParentalGate(categoryActions, uiState, scope, catalogUiState.categoriesState.value, type, index) { xtreamBrowserLoader.loadStreamsFor(type, index, sort) } },
        showXtreamFromCache = { type, index -> xtreamBrowserLoader.showFromCache(type, index) },
        refreshWholePlatformGroup = { _, _ -> },
        clearTvReplayStateForLivePlayback = clearTvReplayStateForLivePlayback,
        zapFullscreenToPreviousLiveFromHistory = { _ ->
            scope.launch {
                // The stream currently shown in the live preview, or null when there is none.
                val currentId = runtimeState.livePreviewState.value?.streamId
                // The most recent id in the profile's live history that differs from the current
                // one: history [12, 7, 3] with current 12 gives 7, and with no current stream
                // gives 12. An empty history, or one holding only the current id, does nothing.
                val previousId = RecentlyPlayedStore.getIds(prefs, activeProfileId, ContentType.LIVE, activePlaylistId).firstOrNull { it != currentId } ?: return@launch
                // The id is looked up in the active playlist's catalogue; when it is no longer
                // there, nothing is zapped.
                findPreviousLiveStream(catalogDao, previousId)?.let { liveActions.zapFullscreenToChannel(appRootStreamEntityToXtream(ContentType.LIVE, it)) }
            }
        },
        scheduleRecentLiveAfterDwell = { id -> appRootScheduleRecentLiveAfterDwell(scope, prefs, activeProfileId, activePlaylistId, playbackDetailsState.playingState, id) },
        scheduleProfileDataBackup = backupActions::scheduleProfileDataBackup,
        openFranceFhdGroupsDialog = { scope.launch { appRootOpenFranceFhdGroupsDialog(catalogUiState, uiState, xtreamBrowserLoader::readCachedCategoriesOnly, xtreamBrowserLoader::readCachedStreamsOnly) } },
        createStreamFavoriteGroupFromDialog = { type, stream, name, done ->
            appRootCreateStreamFavoriteGroupFromDialog(
                prefs, activeProfileId, type, stream, name,
                catalogUiState.categoriesState.value.getOrNull(catalogUiState.selectedCatIndexState.value)?.id,
                favoriteGroupActions::toggleRadioFavoriteGroupMembership, favoriteGroupActions::toggleTvFavoriteGroupMembership,
                onRadioCreated = { catalogUiState.favRadioTickState.value++ }, onTvCreated = { catalogUiState.favTvTickState.value++ },
                scheduleProfileDataBackup = { backupActions.scheduleProfileDataBackup(false) }, onDone = done
            )
        },
        stopCompetingPlaybackNowForExternalVideo = competingStops::requestStopAllCompetingPlaybackForVideo
    )

    // Does nothing when no profile has the active id. Otherwise it stamps updatedAtMs, saves only
    // this profile and replaces the profile list state with the list the save returns, then
    // signals profile sync.
    fun updateActiveProfile(change: (UserProfile) -> UserProfile) {
        val current = baseState.userProfilesState.value.firstOrNull { it.id == baseState.activeUserProfileIdState.value } ?: return
        baseState.userProfilesState.value = UserProfiles.saveWithSubscriptions(prefs, listOf(change(current).copy(updatedAtMs = System.currentTimeMillis())))
        com.callalor.tv.erictvinstaller.iptv.remote.ProfileSyncV2Manager.notifyProfilesMutated(activity)
    }
    // An unknown id is ignored. Prefs are written first (active id, then legacy keys), then the
    // state, whose change re-keys the playlist-bound remembers. Last, an API is installed for the
    // playlist.
    fun selectPlaylist(id: String) {
        val playlist = baseState.playlistsState.value.firstOrNull { it.id == id } ?: return
        XtreamPlaylists.setActive(prefs, id)
        XtreamPlaylists.applyActiveToLegacyKeys(prefs, playlist)
        baseState.activePlaylistIdState.value = id
        xtreamConnection.installXtreamApiForPlaylist(playlist, "startup_select")
    }
    // The profile is made active in prefs and state before its subscription is selected; a profile
    // without a subscription keeps the current playlist. Entry is then started without a sync.
    fun enterApp(profile: UserProfile) {
        UserProfiles.setActive(prefs, profile.id)
        baseState.activeUserProfileIdState.value = profile.id
        profile.subscriptionId?.let(::selectPlaylist)
        enterAppActions.enterAppWithoutSyncDeferred("startup_profile")
    }
    // Removes the profile's subscription record and the profile itself, then activates the first
    // remaining profile. With no profile left, the active id state is not changed. A backup is
    // scheduled with true.
    fun deleteActiveProfile() {
        val id = baseState.activeUserProfileIdState.value
        ProfileBoxSubscriptionStore.removeProfile(prefs, id)
        baseState.userProfilesState.value = UserProfiles.delete(prefs, id)
        baseState.userProfilesState.value.firstOrNull()?.let { UserProfiles.setActive(prefs, it.id); baseState.activeUserProfileIdState.value = it.id }
        backupActions.scheduleProfileDataBackup(true)
    }
    // Synchronisation du compte demandée sur le bus (ouverture de la ligne Mode voyage) : le compte est relu par
    // le proxy ; rien quand le compte n'est pas connecté ou qu'un changement d'abonnement est en cours.
    val accountCheckJob = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    // Returns null, launching nothing, when no account token is stored or a subscription change is
    // running. Otherwise it launches refreshSubscriptions and stores its job. rememberUpdatedState
    // keeps the long-lived collector on the newest version of this lambda.
    val guardForceCheck = androidx.compose.runtime.rememberUpdatedState<() -> kotlinx.coroutines.Job?> {
        if (prefs.getString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, null).isNullOrBlank() ||
            catalogUiState.subscriptionChangeInFlightState.value
        ) null else scope.launch { accountLoginActions.refreshSubscriptions() }.also { accountCheckJob.value = it }
    }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Collects refresh requests for as long as AppRoot is composed. Each request goes to
        // AccountRefreshCollector with the last job and the guard above.
        com.callalor.tv.erictvinstaller.iptv.remote.AccountRefreshSignal.requests.collect(AccountRefreshCollector(accountCheckJob, guardForceCheck))
    }
    // Switches the profile's subscription with loading and overlay states, sync timestamps and the
    // playlist selection. It is rebuilt with enterAppActions.
    val subscriptionSwitch = remember(enterAppActions) {
        AppRootXtreamSubscriptionSwitch(
            activity, baseState.playlistsState, baseState.activePlaylistIdState,
            { appRootHasCachedStartupCatalog(activity, prefs, it) },
            catalogUiState.subscriptionChangeInFlightState, catalogUiState.loadingState, catalogUiState.loadingProgressState,
            catalogUiState.syncOverlayState, catalogUiState.subscriptionLoadOverlayState, uiState,
            { id, _ -> selectPlaylist(id) }, ::reloadConfigSnapshot,
            { base -> appRootReadPlaylistScopedSyncMs(prefs, base, baseState.activePlaylistIdState.value) },
            profileConfigActions::markStartupSyncCompleted,
            { uiState.suppressNextEnterLoadingOverlay = it },
            { playlist ->
                val api = xtreamConnection.installXtreamApiForPlaylist(playlist, "subscription_switch")
                // The login-and-sync step returns null on success or an error message. No API for
                // the playlist gives the incomplete-credentials message.
                if (api == null) "identifiants de l'abonnement incomplets." else {
                    // The sync uses a new repository for the target playlist's id instead of the
                    // remembered xtreamRepo, which belongs to the playlist that was active when
                    // this composition ran.
                    val sync = startupSyncActions.runFullLoginAndSyncSafely(api, XtreamRepository(activity, playlist.id), playlist.id, "subscription_switch")
                    // When the sync is not a full success, the message is the first present of the
                    // fatal, VOD and series errors, and then a generic text.
                    if (sync.isFullSuccess) null else sync.fatalError ?: sync.vodError ?: sync.seriesError ?: "le catalogue n'a pas pu être chargé."
                }
            },
            { catalogUiState.liveUiSyncMsState.value = it }, { catalogUiState.vodUiSyncMsState.value = it },
            { catalogUiState.seriesUiSyncMsState.value = it }, { catalogUiState.xmltvUiSyncMsState.value = it }
        )
    }
    // Backup and restore reload both the subscription snapshot and the profile list from prefs
    // afterwards.
    val profileDataActions = remember { AppRootProfileDataActions(activity, prefs, ::reloadConfigSnapshot) { baseState.userProfilesState.value = UserProfiles.load(prefs) } }

    // Écran affiché : le choix de profil au démarrage (l'entrée dans l'application et l'écran
    // principal attendent AppRootEnterAppActions et le rendu par sections).
    Box(modifier = Modifier.fillMaxSize().background(bg).onPreviewKeyEvent { !uiState.showStartup && handleAppRootKeyEvent(renderState, it) }) {
        // Back racine que rien d'autre n'a pris : à l'accueil (ou au choix de profil) confirmation
        // de sortie, ailleurs retour à l'accueil du profil ; lecteur et fiches gardent le leur.
        val playerOpen = playingState.value != null
        // A VOD or series page counts as open while its entry is set.
        val detailsOpen = playbackDetailsState.vodDetailsEntryState.value != null || playbackDetailsState.seriesDetailsEntryState.value != null
        val startupChoose = uiState.startupMode == StartupMode.CHOOSE
        // Which root screen the back key applies to, from startup visibility, the section, whether
        // the player is open and whether a detail page is open.
        val rootBackScreen = playTvRootBackScreen(uiState.showStartup, startupChoose, sectionState.value, true, true, playerOpen, detailsOpen)
        // Runs on every change of root screen. When onScreenChanged reports true, the exit
        // confirmation hint is hidden, so a hint shown on one screen is not left for the next.
        LaunchedEffect(rootBackScreen) { if (playTvExitConfirm.onScreenChanged(rootBackScreen)) PlayTvExitConfirmHint.hide() }
        // Enabled only when no player or detail page has its own back. LEAVE_APP goes to the TV
        // home screen and GO_PROFILE_HOME goes to HOME through go.
        BackHandler(enabled = playTvRootBackHandlerEnabled(uiState.showStartup, startupChoose, true, true, playerOpen, detailsOpen)) {
            when (playTvRootBackHandlerAction(uiState.showStartup, sectionState.value)) {
                PlayTvRootBackAction.LEAVE_APP -> playTvLeaveToTvHome(activity)
                PlayTvRootBackAction.GO_PROFILE_HOME -> go(Section.HOME, false)
                PlayTvRootBackAction.NONE -> Unit
            }
        }
        // While startup is shown, only the chooser is composed; the render host and its root
        // effects start when the user enters the app.
        if (uiState.showStartup) {
            // Aperçus TMDB du choix de profil (films et séries populaires), ou l'invite de première connexion.
            val tmdbLifecycleOwner = LocalLifecycleOwner.current
            // Restarts when the playlist or profile changes. The playing, startup and remote flags
            // are given as their values at launch, not as states.
            LaunchedEffect(baseState.activePlaylistIdState.value, baseState.activeUserProfileIdState.value) {
                runTmdbPreviewRefresh(
                    activity, baseState.activePlaylistIdState.value, baseState.activeUserProfileIdState.value, tmdbLifecycleOwner,
                    playingState.value != null, uiState.showStartup, serverState.remoteManaged, prefs,
                    { baseState.tmdbState.loading = it }, { baseState.tmdbState.error = it },
                    baseState.tmdbState.movies, baseState.tmdbState.series, tmdbRefreshActions::refreshTmdbPreviewDataIfNeeded,
                )
            }
            // Direct launch is stored per profile and current subscription. Remembering with this
            // scope as the key reloads the switch from prefs whenever the scope changes.
            val directLaunchScope = UserDataScope.forCurrentSubscription(prefs, baseState.activeUserProfileIdState.value)
            var directLaunchEnabled by remember(directLaunchScope) { mutableStateOf(TvUserPreferencesStore.isDirectLaunchEnabled(prefs, directLaunchScope)) }
            // Callbacks write prefs before state or update state from what the store returns. A
            // new profile is named "Profil N+1" from the current count, and the flag passed with
            // it is true when more than one playlist exists. A blank subscription on commit is
            // stored as null, and subscription changes stamp the profile before the reliable
            // switch runs.
            StartupChooserScreen(
                uiState = uiState,
                prefs = prefs,
                accountState = baseState.accountState,
                serverState = serverState,
                tmdbState = baseState.tmdbState,
                profileData = baseState.profileData,
                userProfilesState = baseState.userProfilesState,
                activeUserProfileIdState = baseState.activeUserProfileIdState,
                playlistsState = baseState.playlistsState,
                activePlaylistIdState = baseState.activePlaylistIdState,
                startupError = catalogUiState.xtreamErrorState.value.orEmpty(),
                epgSyncActive = catalogUiState.epgSyncInFlightState.value,
                directLaunchEnabled = directLaunchEnabled,
                onDirectLaunchToggle = {
                    directLaunchEnabled = it
                    TvUserPreferencesStore.saveDirectLaunch(prefs, directLaunchScope, it)
                    TvPreferencesSyncManager.markDirty(activity)
                },
                onEnter = { profile -> enterApp(profile) },
                onApplyAccountLogin = accountLoginActions::applyAccountLogin,
                onScheduleProfileDataBackup = backupActions::scheduleProfileDataBackup,
                onReturnToLauncher = coreActions::returnToLauncher,
                onOpenDnsSettings = { PrivateDnsUtils.openProviderHostname(activity) },
                onSelectProfile = { id -> UserProfiles.setActive(prefs, id); baseState.activeUserProfileIdState.value = id },
                onSelectPlaylist = { id, _ -> selectPlaylist(id) },
                onAddProfile = { NewUserProfileStart(UserProfiles.create("Profil ${baseState.userProfilesState.value.size + 1}"), baseState.playlistsState.value.size > 1) },
                onCommitNewProfile = { profile, subscriptionId ->
                    baseState.userProfilesState.value = UserProfiles.addProfile(prefs, profile.copy(subscriptionId = subscriptionId.ifBlank { null }), true)
                    true
                },
                onUpdateProfileName = { name -> updateActiveProfile { it.copy(name = name) } },
                onUpdateProfileAvatar = { key -> updateActiveProfile { it.copy(avatarKey = key) } },
                onUpdateProfilePinHash = { hash -> updateActiveProfile { it.copy(pinHash = hash.ifBlank { null }) } },
                onDeleteProfile = ::deleteActiveProfile,
                onRetryStartup = { startupRetryActions.retryCurrentStartupBootstrap(false) },
                onRetryStartupAndEnter = { startupRetryActions.retryCurrentStartupBootstrap(true) },
                onSavePrefs = { settingsPersistenceActions.createValidatedManualPlaylist(null) },
                onSaveAndEnter = { startupRetryActions.saveSyncAndEnterApp() },
                onCreateManualPlaylist = { settingsPersistenceActions.createValidatedManualPlaylist(null).orEmpty() },
                onRefreshSubscriptions = accountLoginActions::refreshSubscriptions,
                onApplyProfileSubscriptionChange = { id ->
                    updateActiveProfile { it.copy(subscriptionId = id, subscriptionUpdatedAtMs = System.currentTimeMillis()) }
                    subscriptionSwitch.applyProfileSubscriptionChangeReliable(id)
                },
                onSyncEpg = { scope.launch { xtreamConnection.readyXtreamApiOrNull("startup_epg")?.let { xmlEpgStore.syncFromPortal(it, baseState.activePlaylistIdState.value) } } },
                onClearVodSeriesCache = { scope.launch { uiState.toast = syncConfigActions.clearVodSeriesCache() } },
                onOpenProfileDataBackup = { scope.launch { uiState.toast = profileDataActions.backupNow() } },
                onOpenProfileDataRestore = { scope.launch { uiState.toast = profileDataActions.restoreNow() } },
                onOpenProfileDataDeleteLocal = {},
                onOpenProfileDataDeleteAllDevices = {},
                loadTvParentalState = { TvParentalStore.load(activity, baseState.activeUserProfileIdState.value) },
                saveTvParentalState = { TvParentalStore.save(activity, baseState.activeUserProfileIdState.value, it) },
            )
        } else {
            // The main screen is composed from the render state built above, and the root effects
            // are given the TMDB refresh actions.
            AppRootRenderLayerHost(renderState)
            AppRootRootEffects(renderState, tmdbRefreshActions)
        }
        // Composed after both branches, so toasts are drawn above the chooser and above the main
        // screen.
        AppRootToastHost(uiState)
    }
}

/** Clé de focus d'un retour vers la fiche seule (sans crédit à refocaliser) de la personne TMDB. */
private const val TMDB_PERSON_DETAIL_ONLY_KEY = "__detail__"

/** Taille d'une page de la grille d'affiches chargée depuis le cache. */
private const val POSTER_PAGE_SIZE = 60
