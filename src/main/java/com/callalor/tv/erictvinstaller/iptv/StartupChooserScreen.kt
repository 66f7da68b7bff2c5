/*
 * Builds the profile chooser shown at start: it remembers the screen's UI state holders (focus,
 * profile, dialogs, TMDB, catalog, availability), reads the profile and subscription lists from
 * the MutableState holders it is given, and passes all of this, with the caller's callbacks, into
 * StartupChooserPanelContent. The content that call returns is drawn in a full-size Box. Effects
 * around it tie the external DNS screen to the activity lifecycle and open the subscription dialog
 * after an account login. The profile editor, PIN reset and login dialogs are composed after the
 * panel. Login runs on an IO coroutine through performAccountLogin, which reports back only
 * through the setter lambdas it receives for the account and UI state.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Écran de démarrage du lecteur (portail de choix du profil), affiché tant que
 * `AppRootUiState.showStartup` est vrai : crée les états `rememberStartupChooser*`, construit
 * [StartupChooserPanelContent] et l'affiche. Les profils, abonnements et comptes viennent des
 * détenteurs d'état d'AppRoot ; ce que font les contrôleurs d'AppRoot arrive par les rappels, nommés
 * comme les paramètres du panneau. Le bouton DNS ouvre l'écran externe par [onOpenDnsSettings]
 * (`toolScreenOpen` retombe au retour, ON_RESUME).
 */
@Composable
internal fun StartupChooserScreen(
    uiState: AppRootUiState,
    prefs: SharedPreferences,
    accountState: AppRootAccountState,
    serverState: AppRootServerState,
    tmdbState: AppRootTmdbState,
    profileData: ProfileDataUiState,
    userProfilesState: MutableState<List<UserProfile>>,
    activeUserProfileIdState: MutableState<String>,
    playlistsState: MutableState<List<XtreamPlaylist>>,
    activePlaylistIdState: MutableState<String>,
    startupError: String,
    epgSyncActive: Boolean,
    directLaunchEnabled: Boolean,
    onDirectLaunchToggle: (Boolean) -> Unit,
    onEnter: (UserProfile) -> Unit,
    onApplyAccountLogin: suspend (email: String, password: String) -> String?,
    onScheduleProfileDataBackup: (Boolean) -> Unit,
    onReturnToLauncher: () -> Unit,
    onOpenDnsSettings: () -> Unit,
    onSelectProfile: (String) -> Unit,
    onSelectPlaylist: (String, Boolean) -> Unit,
    onAddProfile: () -> NewUserProfileStart,
    onCommitNewProfile: (UserProfile, String) -> Boolean,
    onUpdateProfileName: (String) -> Unit,
    onUpdateProfileAvatar: (String) -> Unit,
    onUpdateProfilePinHash: (String) -> Unit,
    onDeleteProfile: () -> Unit,
    onRetryStartup: () -> Unit,
    onRetryStartupAndEnter: () -> Unit,
    onSavePrefs: () -> Unit,
    onSaveAndEnter: () -> Unit,
    onCreateManualPlaylist: () -> String,
    onRefreshSubscriptions: suspend () -> String,
    onApplyProfileSubscriptionChange: suspend (String) -> String,
    onSyncEpg: () -> Unit,
    onClearVodSeriesCache: () -> Unit,
    onOpenProfileDataBackup: () -> Unit,
    onOpenProfileDataRestore: () -> Unit,
    onOpenProfileDataDeleteLocal: () -> Unit,
    onOpenProfileDataDeleteAllDevices: () -> Unit,
    loadTvParentalState: () -> TvParentalState,
    saveTvParentalState: (TvParentalState) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Focus, profile, dialog and TMDB holders are remembered, so they survive recomposition; the
    // panel and the overlay check below read and write them.
    val focusRequesters = rememberStartupChooserFocusRequesters()
    val profileUiState = rememberStartupChooserProfileUiState()
    val dialogUiState = rememberStartupChooserDialogsUiState()
    val tmdbUiState = rememberStartupChooserTmdbUiState()
    val listState = rememberLazyListState()
    // A non-null editor shows StartupEditorDialog and counts as an external overlay. The panel's
    // onEdit sets it, and dismissing the dialog clears it.
    var editor by remember { mutableStateOf<EditorState?>(null) }

    // Reading each .value during composition subscribes this screen to that state, so a new list
    // or id recomposes it.
    val userProfiles = userProfilesState.value
    val playlists = playlistsState.value
    val activeUserProfileId = activeUserProfileIdState.value
    val activePlaylistId = activePlaylistIdState.value
    // Fallback order: the profile whose id matches, then the first profile, then a placeholder
    // with the active id and an empty name. With profiles [p1] and active id "p2", p1 is used. An
    // empty list still gives the panel a non-null profile.
    val activeProfile = userProfiles.firstOrNull { it.id == activeUserProfileId }
        ?: userProfiles.firstOrNull()
        ?: UserProfile(id = activeUserProfileId, name = "")

    val catalogUiState = rememberStartupChooserCatalogUiState(activeUserProfileId)
    // Runtime values are built with blank title keys and first-launch off. Its
    // tmdbAvailFingerprint is the cache key for the availability state below, so this call must
    // come first. Its hasConfiguredSubscription goes to the panel.
    val runtime = rememberStartupChooserRuntimeValues(
        context = context,
        providers = playlists,
        firstLaunchStartupFlow = false,
        providerKey = activePlaylistId,
        titleKey = "",
        yearKey = "",
        originalTitleKey = "",
    )
    // Availability is keyed to the active playlist and the runtime fingerprint, with blank title
    // keys and all revision counters at zero.
    val tmdbAvailabilityState = rememberStartupChooserTmdbAvailabilityState(
        providerKey = activePlaylistId,
        titleKey = "",
        yearKey = "",
        originalTitleKey = "",
        availCacheKey = runtime.tmdbAvailFingerprint,
        dataRevision = 0,
        loadGeneration = 0L,
        providerRevision = 0L,
    )
    val topBarStatus = rememberStartupTopBarStatus(context)
    // Effects are driven by the active playlist and profile, the TMDB movie and series lists, the
    // focused poster and the four server credentials; the runtime and availability holders are
    // passed in with them.
    StartupChooserAvailabilityEffects(
        context, runtime, tmdbAvailabilityState, activePlaylistId, activeUserProfileId, tmdbState.movies, tmdbState.series,
        tmdbUiState.focusedPoster, serverState.serverUrl, serverState.username, serverState.password, serverState.userAgent,
    )

    // L'écran DNS est externe : toolScreenOpen reste vrai jusqu'au retour sur l'activité.
    DisposableEffect(lifecycleOwner) {
        // Coming back from the external DNS screen resumes the activity. ON_RESUME then clears
        // toolScreenOpen, which re-arms the LaunchedEffect below.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) dialogUiState.toolScreenOpen = false
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This is the last expression because DisposableEffect needs its dispose result. It
        // receives the same owner and observer that were registered just above.
        StartupToolsObserverDisposable(lifecycleOwner, observer)
    }
    // The effect restarts whenever the flag changes, and it acts only on true. Sequence: the
    // button sets true, DNS settings open once, the return sets false, and the next press opens
    // them again.
    LaunchedEffect(dialogUiState.toolScreenOpen) {
        if (dialogUiState.toolScreenOpen) onOpenDnsSettings()
    }
    // Le choix d'abonnement demandé après la connexion du compte s'ouvre sur le portail.
    LaunchedEffect(uiState.pendingPostLoginSubscriptionPick) {
        if (uiState.pendingPostLoginSubscriptionPick) {
            dialogUiState.pendingPostLoginSubscriptionPick = true
            dialogUiState.subscriptionsMode = SubscriptionsDialogMode.MANAGE
            dialogUiState.showSubscriptions = true
        }
    }

    // The overlay flag combines the dialog and TMDB holders with overlays this screen owns: the
    // editor, the login dialog, the PIN reset auth dialog, or pinResetStage equal to 1.
    val overlayOpen = startupChooserOverlayOpen(
        dialogUiState = dialogUiState,
        tmdbUiState = tmdbUiState,
        externalOverlayOpen = editor != null || accountState.showLoginDialog || accountState.showPinResetAuthDialog || accountState.pinResetStage == 1
    )

    // The panel is built as a value and invoked inside the Box. Its callbacks write straight into
    // the holders. onSetSubscriptionTravelMode reloads playlistsState from prefs after the change,
    // so the cards recompose with the new mode. onLaunchStartupAction runs suspend actions in the
    // composition scope. accountConnected is true only for a non-blank token. The manage anchor,
    // when set, overrides the active profile as the focus target.
    val panel = StartupChooserPanelContent(
        overlayOpen = overlayOpen,
        directLaunchEnabled = directLaunchEnabled,
        directLaunchAttempted = uiState.startupDirectLaunchAttempted,
        onDirectLaunchAttempted = { uiState.startupDirectLaunchAttempted = true },
        onDirectLaunchAutoEntered = { uiState.startupDirectLaunchAutoEntered = true },
        onDirectLaunchToggle = onDirectLaunchToggle,
        startupFocusSignal = uiState.startupFocusEpoch,
        listState = listState,
        startupFocusRequesters = focusRequesters,
        profileFocusRequester = focusRequesters.profile,
        focusTargetProfileId = profileUiState.manageAnchorProfileId ?: activeUserProfileId,
        profileUiState = profileUiState,
        dialogUiState = dialogUiState,
        tmdbUiState = tmdbUiState,
        catalogUiState = catalogUiState,
        tmdbAvailabilityState = tmdbAvailabilityState,
        activeProfile = activeProfile,
        userProfiles = userProfiles,
        activeUserProfileId = activeUserProfileId,
        activePlaylistId = activePlaylistId,
        playlists = playlists,
        scope = scope,
        topBarStatus = topBarStatus,
        accountConnected = accountState.token.isNotBlank(),
        remoteManaged = serverState.remoteManaged,
        remoteMessage = serverState.remoteMessage,
        playlistName = serverState.playlistName,
        startupError = startupError,
        syncOverlay = uiState.startupDelayOverlay,
        serverUrl = serverState.serverUrl,
        username = serverState.username,
        password = serverState.password,
        userAgent = serverState.userAgent,
        hasConfiguredSubscription = runtime.hasConfiguredSubscription,
        epgSyncActive = epgSyncActive,
        tmdbError = tmdbState.error.orEmpty(),
        tmdbMovies = tmdbState.movies,
        tmdbSeries = tmdbState.series,
        matchIndexLoading = catalogUiState.vodIndexLoading || catalogUiState.seriesIndexLoading,
        upcomingUnavailableMessage = "",
        onReturnToLauncher = onReturnToLauncher,
        onOpenAccountLogin = {
            profileUiState.returnFocusTarget = StartupReturnFocusTarget.ACCOUNT
            accountState.loginError = null
            accountState.showLoginDialog = true
        },
        onSelectProfile = onSelectProfile,
        onSelectPlaylist = onSelectPlaylist,
        // Le profil est relu à l'appel : la sélection a pu changer depuis la construction du panneau.
        onEnter = {
            val profiles = userProfilesState.value
            onEnter(profiles.firstOrNull { it.id == activeUserProfileIdState.value } ?: activeProfile)
        },
        onAddProfile = onAddProfile,
        onCommitNewProfile = onCommitNewProfile,
        onRetryStartup = onRetryStartup,
        onEdit = { editor = it },
        onUpdateProfileName = onUpdateProfileName,
        onUpdateProfileAvatar = onUpdateProfileAvatar,
        onDeleteProfile = onDeleteProfile,
        onOpenProfileDataBackup = onOpenProfileDataBackup,
        onOpenProfileDataRestore = onOpenProfileDataRestore,
        onOpenProfileDataDeleteLocal = onOpenProfileDataDeleteLocal,
        onOpenProfileDataDeleteAllDevices = onOpenProfileDataDeleteAllDevices,
        onPostLoginPickDone = {
            uiState.pendingPostLoginSubscriptionPick = false
            PostLoginPickGate.postLoginSessionPick = false
        },
        onToast = { uiState.toast = it },
        onLaunchStartupAction = { action -> scope.launch { action() } },
        onRefreshSubscriptions = onRefreshSubscriptions,
        onSetSubscriptionTravelMode = { playlistId, enabled ->
            val message = SubscriptionTravelModeActions.setTravelMode(context, prefs, playlistId, enabled)
            playlistsState.value = XtreamPlaylists.load(prefs)
            message
        },
        onApplyProfileSubscriptionChange = onApplyProfileSubscriptionChange,
        onSyncEpg = onSyncEpg,
        onClearVodSeriesCache = onClearVodSeriesCache,
        onCreateManualPlaylist = onCreateManualPlaylist,
        onRetryStartupAndEnter = onRetryStartupAndEnter,
        onUpdateServer = { serverState.serverUrl = it },
        onUpdateUser = { serverState.username = it },
        onUpdatePass = { serverState.password = it },
        onUpdateUserAgent = { serverState.userAgent = it },
        onSavePrefs = onSavePrefs,
        onSaveAndEnter = onSaveAndEnter,
        loadTvParentalState = loadTvParentalState,
        saveTvParentalState = saveTvParentalState,
        onOpenForgotPinReset = {
            accountState.pinResetError = null
            accountState.showPinResetAuthDialog = true
        },
        onUpdateProfilePinHash = onUpdateProfilePinHash
    )

    // The panel is invoked with this BoxScope as its receiver.
    Box(modifier = Modifier.fillMaxSize()) {
        panel(this)
    }
    // Dismissing the editor sets it to null, which also removes it from the external overlay flag.
    editor?.let { StartupEditorDialog(it) { editor = null } }
    // The PIN reset dialogs are always composed. They receive the account state, prefs, user
    // agent, scope and the PIN hash callback, and report their messages as toasts.
    AccountPinResetDialogs(accountState, prefs, serverState.userAgent, scope, onUpdateProfilePinHash) { uiState.toast = it }
    // Dismissing the dialog also resets loginLoading, so reopening it does not start in the
    // loading state.
    if (accountState.showLoginDialog) {
        AccountLoginDialog(
            accountState = accountState,
            onDismiss = {
                accountState.showLoginDialog = false
                accountState.loginLoading = false
            },
            onSubmit = { email, password ->
                // Le résumé de sauvegarde est lu sur le réseau : hors du fil principal.
                scope.launch(Dispatchers.IO) {
                    // The wrapped apply call treats a null result as success and hides the dialog.
                    // Any other string leaves the dialog open for performAccountLogin to handle.
                    performAccountLogin(
                        onApplyAccountLogin = { e, p ->
                            onApplyAccountLogin(e, p).also { if (it == null) accountState.showLoginDialog = false }
                        },
                        email = email,
                        pass = password,
                        onAccountLoginLoadingChange = { accountState.loginLoading = it },
                        prefs = prefs,
                        context = context,
                        onScheduleProfileDataBackup = onScheduleProfileDataBackup,
                        profileData = profileData,
                        onPendingPostLoginSubscriptionPickChange = { uiState.pendingPostLoginSubscriptionPick = it },
                        onShowAccountLoginDialogChange = { accountState.showLoginDialog = it },
                        onAccountLoginErrorChange = { accountState.loginError = it },
                        onToastChange = { uiState.toast = it },
                    )
                }
            }
        )
    }
}
