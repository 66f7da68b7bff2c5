package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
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
import com.callalor.tv.erictvinstaller.DnsConnectionDetector
import com.callalor.tv.erictvinstaller.PrivateDnsUtils
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import kotlinx.coroutines.launch
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteConfigPrefs
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Racine du lecteur : lit iptv_prefs et la configuration, crée les états et leurs regroupements,
 * puis affiche le choix de profil au démarrage ou l'écran principal.
 */
@Composable
internal fun AppRoot(activity: IptvMainActivity) {
    val prefs = remember { activity.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE) }
    val config = remember { AppConfigStore.ensureMigrated(prefs) }
    val uiState = remember { AppRootUiState(StartupMode.CHOOSE) }
    val serverState = remember {
        val playlist = config.playlists.firstOrNull { it.id == config.activePlaylistId }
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
    val navigationState = remember {
        AppRootNavigationStateBundle(
            sectionState = mutableStateOf(Section.HOME),
            sectionBeforeSearchState = mutableStateOf<Section?>(null),
            paneDepthBeforeSearchState = mutableStateOf<Int>(0),
            paneDepthState = mutableStateOf<Int>(0)
        )
    }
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
    val scope = rememberCoroutineScope()
    val bg = remember { Brush.verticalGradient(listOf(Color(0xFF0B1020), Color(0xFF05070D))) }
    val activeProfileId = baseState.activeUserProfileIdState.value
    val activePlaylistId = baseState.activePlaylistIdState.value
    val userDao = remember(activeProfileId) { UserDatabase.get(activity, activeProfileId).userDao() }
    val catalogDao = remember(activePlaylistId) { AppDatabase.get(activity, activePlaylistId).iptvDao() }
    val xtreamRepo = remember(activePlaylistId) { XtreamRepository(activity, activePlaylistId) }
    val xmlEpgStore = remember { XmlTvEpgStore(activity) }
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
    val syncConfigActions = remember(xtreamRepo) { AppRootSyncConfigActions(prefs, xtreamRepo, baseState.activePlaylistIdState, catalogUiState.vodUiSyncMsState, catalogUiState.seriesUiSyncMsState) }
    val platformActions = remember(platformState, catalogDao) { AppRootPlatformControlActions(prefs, uiState, platformState, scope, catalogDao, baseState.activePlaylistIdState, backupActions::scheduleProfileDataBackup) }
    val coldStartActions = remember { AppRootColdStartActions(baseState.appLaunchElapsedRealtimeMs, uiState) }
    val playbackLaunchActions = remember { AppRootPlaybackLaunchActions(activity, connectionState) }
    val competingStops = remember { AppRootCompetingPlaybackStopController(runtimeState) }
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
    val sharedLiveActions = remember {
        AppRootSharedLiveActions(activity, playbackState, scope, runtimeState.livePreviewState, sectionState, playingState, runtimeState.sharedLiveSessionState, runtimeState.livePlaybackHeadersState)
    }
    val replayActions = remember { AppRootReplayActions(playbackState, scope, runtimeState.xtreamApiState) }
    val radioPauseActions = remember { AppRootRadioPauseActions(playbackState, runtimeState.radioBackgroundSession, runtimeState.radioNowPlayingState) }
    val radioPlaybackActions = remember {
        AppRootRadioPlaybackActions(uiState, playbackState, scope, runtimeState.radioBackgroundSession, radioPauseActions, runtimeState.radioNowPlayingState, runtimeState.radioPlaybackHeadersState, playingState, sectionState)
    }
    val radioZapActions = remember { AppRootRadioZapActions(runtimeState.radioNowPlayingState, catalogUiState.streamsState, runtimeState.xtreamApiState, radioPlaybackActions) }

    fun updateActiveProfile(change: (UserProfile) -> UserProfile) {
        val current = baseState.userProfilesState.value.firstOrNull { it.id == baseState.activeUserProfileIdState.value } ?: return
        UserProfiles.saveWithSubscriptions(prefs, listOf(change(current).copy(updatedAtMs = System.currentTimeMillis())))
        baseState.userProfilesState.value = UserProfiles.load(prefs)
    }
    fun selectPlaylist(id: String) {
        val playlist = baseState.playlistsState.value.firstOrNull { it.id == id } ?: return
        XtreamPlaylists.setActive(prefs, id)
        XtreamPlaylists.applyActiveToLegacyKeys(prefs, playlist)
        baseState.activePlaylistIdState.value = id
        xtreamConnection.installXtreamApiForPlaylist(playlist, "startup_select")
    }
    fun enterApp(profile: UserProfile) {
        UserProfiles.setActive(prefs, profile.id)
        baseState.activeUserProfileIdState.value = profile.id
        profile.subscriptionId?.let(::selectPlaylist)
    }

    // Écran affiché : le choix de profil au démarrage (l'entrée dans l'application et l'écran
    // principal attendent AppRootEnterAppActions et le rendu par sections).
    Box(modifier = Modifier.fillMaxSize().background(bg)) {
        if (uiState.showStartup) {
            var directLaunchEnabled by remember { mutableStateOf(false) }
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
                onDirectLaunchToggle = { directLaunchEnabled = it },
                onEnter = { profile -> enterApp(profile) },
                onApplyAccountLogin = { _, _ -> "La connexion au compte n'est pas encore disponible." },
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
                onDeleteProfile = {},
                onRetryStartup = {},
                onRetryStartupAndEnter = {},
                onSavePrefs = { settingsPersistenceActions.createValidatedManualPlaylist(null) },
                onSaveAndEnter = { settingsPersistenceActions.createValidatedManualPlaylist(null) },
                onCreateManualPlaylist = { settingsPersistenceActions.createValidatedManualPlaylist(null).orEmpty() },
                onRefreshSubscriptions = { "" },
                onApplyProfileSubscriptionChange = { "" },
                onSyncEpg = { scope.launch { xtreamConnection.readyXtreamApiOrNull("startup_epg")?.let { xmlEpgStore.syncFromPortal(it, baseState.activePlaylistIdState.value) } } },
                onClearVodSeriesCache = { scope.launch { uiState.toast = syncConfigActions.clearVodSeriesCache() } },
                onOpenProfileDataBackup = {},
                onOpenProfileDataRestore = {},
                onOpenProfileDataDeleteLocal = {},
                onOpenProfileDataDeleteAllDevices = {},
                loadTvParentalState = { TvParentalStore.load(activity, baseState.activeUserProfileIdState.value) },
                saveTvParentalState = { TvParentalStore.save(activity, baseState.activeUserProfileIdState.value, it) },
            )
        }
    }
}
