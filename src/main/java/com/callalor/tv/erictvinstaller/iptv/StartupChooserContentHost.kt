/*
 * Builds the startup portal in Compose. It shows a top bar, a row of profile tiles that can be
 * paged by subscription, status messages, a direct-launch switch, two poster rows and a set of
 * dialogs. Taps, key presses and launched effects do not act directly. Local helpers such as
 * openProfile, addProfile and requireSubscriptionConfig set fields on dialogUiState,
 * profileUiState and tmdbUiState, and StartupChooserDialogs reads those same fields on every
 * recomposition to decide which dialogs to compose. A protected profile passes a PIN keypad before
 * any selection or entry logic runs. A new profile that needs a subscription waits as a draft
 * until the subscriptions dialog picks one. Suspend work from the dialogs always goes through
 * onLaunchStartupAction.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

/**
 * Portail de démarrage (« StartupChooserScreen ») : barre du haut (version, badges Internet/DNS,
 * boutons), rangée de profils avec la tuile d'ajout, deux rangées d'affiches TMDB, messages d'état,
 * lancement direct, et les dialogues de [StartupChooserDialogsUiState] que les fichiers existants
 * permettent. Tout passe par les valeurs et rappels que [StartupChooserPanelContent] lui transmet.
 */
@Composable
internal fun StartupChooserContentHost(
    adaptiveScreen: BoxScope,
    overlayOpen: Boolean,
    directLaunchEnabled: Boolean,
    directLaunchAttempted: Boolean,
    onDirectLaunchAttempted: () -> Unit,
    onDirectLaunchAutoEntered: () -> Unit,
    onDirectLaunchToggle: (Boolean) -> Unit,
    startupFocusSignal: Int,
    listState: LazyListState,
    startupFocusRequesters: StartupChooserFocusRequesters,
    profileFocusRequester: FocusRequester,
    focusTargetProfileId: String,
    profileUiState: StartupChooserProfileUiState,
    dialogUiState: StartupChooserDialogsUiState,
    tmdbUiState: StartupChooserTmdbUiState,
    catalogUiState: StartupChooserCatalogUiState,
    tmdbAvailabilityState: StartupChooserTmdbAvailabilityState,
    activeProfile: UserProfile,
    userProfiles: List<UserProfile>,
    activeUserProfileId: String,
    activePlaylistId: String,
    playlists: List<XtreamPlaylist>,
    scope: CoroutineScope,
    topBarStatus: StartupTopBarStatus,
    accountConnected: Boolean,
    remoteManaged: Boolean,
    remoteMessage: String,
    playlistName: String,
    startupError: String,
    syncOverlay: Pair<String, Float>?,
    serverUrl: String,
    username: String,
    password: String,
    userAgent: String,
    hasConfiguredSubscription: Boolean,
    epgSyncActive: Boolean,
    tmdbError: String,
    tmdbMovies: List<TmdbClient.TmdbMovie>,
    tmdbSeries: List<TmdbClient.TmdbShow>,
    matchIndexLoading: Boolean,
    upcomingUnavailableMessage: String,
    onReturnToLauncher: () -> Unit,
    onOpenAccountLogin: () -> Unit,
    onSelectProfile: (String) -> Unit,
    onSelectPlaylist: (String, Boolean) -> Unit,
    onEnter: () -> Unit,
    onAddProfile: () -> NewUserProfileStart,
    onCommitNewProfile: (UserProfile, String) -> Boolean,
    onRetryStartup: () -> Unit,
    onEdit: (EditorState) -> Unit,
    onUpdateProfileName: (String) -> Unit,
    onUpdateProfileAvatar: (String) -> Unit,
    onDeleteProfile: () -> Unit,
    onOpenProfileDataBackup: () -> Unit,
    onOpenProfileDataRestore: () -> Unit,
    onOpenProfileDataDeleteLocal: () -> Unit,
    onOpenProfileDataDeleteAllDevices: () -> Unit,
    onPostLoginPickDone: () -> Unit,
    onToast: (String) -> Unit,
    onLaunchStartupAction: ((suspend () -> Unit) -> Unit),
    onRefreshSubscriptions: (suspend () -> String),
    onSetSubscriptionTravelMode: (suspend (String, Boolean) -> String),
    onApplyProfileSubscriptionChange: (suspend (String) -> String),
    onSyncEpg: () -> Unit,
    onClearVodSeriesCache: () -> Unit,
    onCreateManualPlaylist: () -> String,
    onRetryStartupAndEnter: () -> Unit,
    onUpdateServer: (String) -> Unit,
    onUpdateUser: (String) -> Unit,
    onUpdatePass: (String) -> Unit,
    onUpdateUserAgent: (String) -> Unit,
    onSavePrefs: () -> Unit,
    onSaveAndEnter: () -> Unit,
    loadTvParentalState: () -> TvParentalState,
    saveTvParentalState: (TvParentalState) -> Unit,
    onOpenForgotPinReset: () -> Unit,
    onUpdateProfilePinHash: (String) -> Unit
) {
    // The local context is read here only to open the preferences below; it is also the key that
    // rebuilds them.
    val context = LocalContext.current
    // The preferences are remembered per context and shared by profile paging, the box
    // subscription check and the dialogs, so all of them read and write the same "iptv_prefs"
    // store.
    val prefs = remember(context) { context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE) }

    // The dialog depends on whether anything can be picked. With no playlist saved, only the
    // credentials dialog can help. Otherwise the subscriptions dialog opens in ASSIGN_TO_PROFILE
    // mode. The same function is passed to StartupChooserDialogs so that gated poster flows send
    // an unconfigured profile down the same path.
    fun requireSubscriptionConfig() {
        if (playlists.isEmpty()) {
            dialogUiState.showCredentials = true
        } else {
            dialogUiState.subscriptionsMode = SubscriptionsDialogMode.ASSIGN_TO_PROFILE
            dialogUiState.showSubscriptions = true
        }
    }

    // Setting pendingBoxSubscriptionPick makes the subscriptions dialog show pick cards even
    // though its mode is MANAGE. A pick then falls through to onSelectPlaylist. Closing that
    // dialog resets the flag.
    fun requireBoxSubscriptionPick() {
        dialogUiState.pendingBoxSubscriptionPick = true
        dialogUiState.subscriptionsMode = SubscriptionsDialogMode.MANAGE
        dialogUiState.showSubscriptions = true
    }

    // Même aiguillage que GatedProfileItem : PIN d'abord, puis abonnement à configurer ou à choisir, puis entrée.
    fun openProfile(profile: UserProfile) {
        // The profile is selected before any check. A profile that still needs a subscription
        // therefore stays selected while the dialog for it is open. The order of the checks
        // matters: configuration first, then the box subscription choice, then entry. Only the
        // last branch marks the tile as loading and calls onEnter.
        val proceed = {
            onSelectProfile(profile.id)
            when {
                !startupIsProfileConfigured(profile.id, userProfiles, playlists) -> requireSubscriptionConfig()
                startupNeedsBoxSubscriptionChoice(prefs, profile.id, playlists, accountConnected) -> requireBoxSubscriptionPick()
                else -> {
                    dialogUiState.profileEnterLoadingId = profile.id
                    onEnter()
                }
            }
        }
        // A non-blank hash defers proceed until the keypad in StartupChooserDialogs accepts the
        // code. Dismissing the keypad clears the request and nothing runs. A null or blank hash
        // means no PIN, and proceed runs at once.
        val hash = profile.pinHash
        if (!hash.isNullOrBlank()) {
            dialogUiState.pinUnlockRequest = PinUnlockRequest(hash) { proceed() }
        } else {
            proceed()
        }
    }

    // onAddProfile returns the draft and whether its subscription must still be chosen. In that
    // case the draft is parked in pendingNewProfileDraft, and pick() in the subscriptions dialog
    // commits it with the chosen playlist id. Otherwise it is committed at once with its own
    // subscriptionId, or an empty string when that is null. The Boolean returned by
    // onCommitNewProfile is not used here.
    fun addProfile() {
        val start = onAddProfile()
        if (start.requiresSubscriptionChoice) {
            dialogUiState.pendingNewProfileDraft = start.profile
            dialogUiState.subscriptionsMode = SubscriptionsDialogMode.ASSIGN_TO_PROFILE
            dialogUiState.showSubscriptions = true
        } else {
            onCommitNewProfile(start.profile, start.profile.subscriptionId.orEmpty())
        }
    }

    // The tile callbacks all route through here. A long press selects the profile, turns on manage
    // mode and anchors it on that id. The anchor is what makes the tile holographic. The long
    // press then opens the actions dialog, which edits activeProfile. A long press on the add tile
    // does the same as a click.
    val handlers = StartupProfileActionHandlers(
        onProfileClick = { openProfile(it) },
        onProfileLongPress = { id ->
            onSelectProfile(id)
            profileUiState.manageMode = true
            profileUiState.manageAnchorProfileId = id
            dialogUiState.showProfileActions = true
        },
        onAddProfileClick = { addProfile() },
        onAddProfileLongPress = { addProfile() }
    )

    // Lancement direct : une seule tentative, jamais par-dessus un dialogue ; le PIN du profil reste exigé.
    LaunchedEffect(directLaunchEnabled, directLaunchAttempted, hasConfiguredSubscription, overlayOpen) {
        // The effect reruns whenever any of its four keys changes, but it acts only when all four
        // conditions hold. If an overlay is open at start, nothing happens until overlayOpen turns
        // false, and that key change triggers the attempt. onDirectLaunchAttempted runs first so
        // that the caller can flip directLaunchAttempted and keep later reruns from entering a
        // second time. openProfile still applies the PIN and subscription checks.
        if (directLaunchEnabled && !directLaunchAttempted && hasConfiguredSubscription && !overlayOpen) {
            onDirectLaunchAttempted()
            onDirectLaunchAutoEntered()
            openProfile(activeProfile)
        }
    }
    // AppRoot advances the focus signal when an entry attempt ends on this screen: the tile stops loading.
    LaunchedEffect(startupFocusSignal) { dialogUiState.profileEnterLoadingId = null }
    // When no overlay is open, focus goes to whichever node carries profileFocusRequester: the
    // target profile tile, or the add tile when no profile is shown. runCatching absorbs the
    // exception Compose throws when a FocusRequester is not yet attached to a node.
    LaunchedEffect(startupFocusSignal, overlayOpen) {
        if (!overlayOpen) {
            profileUiState.restoreFocusAfterOverlay = false
            runCatching { profileFocusRequester.requestFocus() }
        }
    }

    // Profils paginés par abonnement (une page par abonnement qui a des profils, puis ceux sans abonnement connu) ;
    // la dernière page choisie est gardée sous « box_startup_last_page_v1 ».
    val paging = remember(userProfiles, playlists) {
        // Pages follow playlist order, and a playlist with no profiles gets no page. A profile
        // whose subscriptionId matches no playlist, null included, goes to one trailing page.
        // Example: playlists A and B, profiles p1 and p2 on A, p3 with null and p4 on an unknown
        // id give two pages: A with p1 and p2, and "Sans abonnement" with p3 and p4. B is dropped.
        val pages = playlists.map { pl -> StartupSubscriptionPage(pl.id, pl.name, userProfiles.filter { it.subscriptionId == pl.id }) }
            .filter { it.profiles.isNotEmpty() } +
            listOfNotNull(userProfiles.filter { p -> playlists.none { it.id == p.subscriptionId } }.takeIf { it.isNotEmpty() }
                ?.let { StartupSubscriptionPage(null, "Sans abonnement", it) })
        // The orphan page has a null playlistId, so it is matched against the saved value as
        // "__orphans__". With no saved match, the page holding the active profile is chosen
        // instead. When neither exists, indexOfFirst yields -1. Paging is active only with two or
        // more pages. The block is remembered on profiles and playlists, so a change to either
        // rebuilds the pages and reads the saved page again.
        val saved = prefs.getString("box_startup_last_page_v1", null)
        val initial = pages.indexOfFirst { (it.playlistId ?: "__orphans__") == saved }.takeIf { it >= 0 }
            ?: pages.indexOfFirst { page -> page.profiles.any { it.id == activeUserProfileId } }
        StartupSubscriptionPagingState(pages, pages.size > 1, initial, prefs)
    }
    // With paging off (zero or one page), every profile is shown in a single row. That row has no
    // page header and no row key listener.
    val shownProfiles = if (paging.pagingActive) paging.currentPage?.profiles.orEmpty() else userProfiles
    // There is one requester per shown profile, plus a last one for the add tile, so each index
    // matches the index used by itemsIndexed below. The list is rebuilt whenever the shown
    // profiles change, so it never lags behind a page turn.
    val profileNavFocusRequesters = remember(shownProfiles) { List(shownProfiles.size + 1) { FocusRequester() } }
    // Index de la tuile focalisée (chaque tuile le règle en prenant le focus). Quand la rangée change (page tournée,
    // profil ajouté), la tuile d'ajout garde le focus : l'index repart d'elle, la dernière.
    val focusedProfileIndex = remember(shownProfiles) { mutableStateOf(shownProfiles.size) }
    // Only the key listener's page callbacks set this flag, and nothing here resets it. The first
    // composition and any page change not made by a key therefore leave focus alone.
    var pageTurnedByKey by remember { mutableStateOf(false) }
    // The effect runs once per page index. Up to five times, it either stops (the turn was not
    // made by a key, or focusing the first tile of the new page succeeded) or waits one frame and
    // tries again. If the tile is still not attached after five frames, the attempt ends and focus
    // stays where it was.
    LaunchedEffect(paging.currentIndex) {
        // Les tuiles de la nouvelle page ne sont attachées qu'après leur première mise en page.
        repeat(5) {
            if (!pageTurnedByKey || runCatching { profileNavFocusRequesters[0].requestFocus() }.isSuccess) return@LaunchedEffect
            withFrameNanos { }
        }
    }
    // Each page callback marks the turn as key-driven before changing page. That order lets the
    // effect above move focus onto the new page's first tile. The listener is attached to the row
    // only while paging is active.
    val rowKeyListener = StartupProfileSelectionRowKeyListener(
        onPagePrev = { pageTurnedByKey = true; paging.goPrev() },
        profileNavFocusRequesters = profileNavFocusRequesters,
        onPageNext = { pageTurnedByKey = true; paging.goNext() },
        focusedProfileIndex = focusedProfileIndex
    )

    // The fallback chain is: the requested target if it is on this row, then the active profile,
    // then the first tile. A null result means the add tile takes profileFocusRequester. Exactly
    // one node carries that requester either way. Example: a target on another page but an active
    // profile on this one gives focus to the active tile.
    val focusProfileId = shownProfiles.firstOrNull { it.id == focusTargetProfileId }?.id
        ?: shownProfiles.firstOrNull { it.id == activeUserProfileId }?.id
        ?: shownProfiles.firstOrNull()?.id

    // The body runs with the caller's BoxScope as receiver. The Column scrolls as a whole, so the
    // profile row, the status block and both poster rows share one vertical scroll.
    with(adaptiveScreen) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0B0B10))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 40.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Each top bar callback writes shared state instead of acting. The Internet badge
            // fills infoDialog. DNS records the return focus target and raises toolScreenOpen.
            // Subscriptions records its own return target and opens the dialog in MANAGE mode.
            StartupChooserTopBar(
                topBarStatus = topBarStatus,
                playlistName = playlistName,
                accountConnected = accountConnected,
                focusRequesters = startupFocusRequesters,
                onReturnToLauncher = onReturnToLauncher,
                onOpenAccountLogin = onOpenAccountLogin,
                onOpenInternetInfo = {
                    dialogUiState.infoDialog = "Internet" to internetBadgeLabel(topBarStatus.internetReady)
                },
                onOpenDns = {
                    profileUiState.returnFocusTarget = StartupReturnFocusTarget.DNS
                    dialogUiState.toolScreenOpen = true
                },
                onOpenSubscriptions = {
                    profileUiState.returnFocusTarget = StartupReturnFocusTarget.SUBSCRIPTIONS
                    dialogUiState.subscriptionsMode = SubscriptionsDialogMode.MANAGE
                    dialogUiState.showSubscriptions = true
                }
            )

            Text("Qui regarde ?", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // currentIndex starts at zero, so the second of three pages reads "name  (2/3)".
            if (paging.pagingActive) {
                Text("${paging.currentPage?.name.orEmpty()}  (${paging.currentIndex + 1}/${paging.pages.size})", color = Color(0xFFB0B0B8), fontSize = 16.sp)
            }
            // The row reuses the caller's listState, the same state handed to
            // scrollIntoViewOnFocus. A focused tile can therefore scroll the row it sits in.
            LazyRow(
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                modifier = if (paging.pagingActive) Modifier.onPreviewKeyEvent(rowKeyListener) else Modifier
            ) {
                // Items are keyed by profile id, which keeps each tile's state attached to its
                // profile when the row changes. The focus target tile chains profileFocusRequester
                // before its own navigation requester, so both requesters reach the same tile. On
                // focus, a tile records its index for the key listener and marks PROFILE as the
                // place to return to.
                itemsIndexed(shownProfiles, key = { _, p -> p.id }) { index, profile ->
                    NetflixProfileTile(
                        profile = profile,
                        selected = profile.id == activeUserProfileId,
                        showChildBadge = false,
                        holographic = profileUiState.manageMode && profile.id == profileUiState.manageAnchorProfileId,
                        modifier = (if (profile.id == focusProfileId) Modifier.focusRequester(profileFocusRequester) else Modifier)
                            .focusRequester(profileNavFocusRequesters[index])
                            .scrollIntoViewOnFocus(listState, index, scope),
                        loading = dialogUiState.profileEnterLoadingId == profile.id,
                        onLongPress = { handlers.onProfileLongPress(profile.id) },
                        onClick = { handlers.onProfileClick(profile) },
                        onGridFocused = {
                            focusedProfileIndex.value = index
                            profileUiState.returnFocusTarget = StartupReturnFocusTarget.PROFILE
                        }
                    )
                }
                // The add tile is always last and uses the last navigation requester. On focus it
                // records shownProfiles.size, which is the index one past the last profile.
                item(key = "add_profile") {
                    StartupAddProfileTile(
                        modifier = (if (focusProfileId == null) Modifier.focusRequester(profileFocusRequester) else Modifier)
                            .focusRequester(profileNavFocusRequesters.last())
                            .onFocusChanged { if (it.isFocused) focusedProfileIndex.value = shownProfiles.size },
                        onClick = handlers.onAddProfileClick
                    )
                }
            }

            // The status block draws nothing of its own when every input is blank or inactive.
            StartupChooserStatus(
                startupError = startupError,
                syncOverlay = syncOverlay,
                remoteManaged = remoteManaged,
                remoteMessage = remoteMessage,
                tmdbError = tmdbError,
                autoSyncInfo = catalogUiState.autoSyncInfo,
                epgSyncActive = epgSyncActive,
                matchIndexLoading = matchIndexLoading,
                onRetryStartup = onRetryStartup,
                onRetryStartupAndEnter = onRetryStartupAndEnter
            )

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Lancement direct", color = Color(0xFFB0B0B8), fontSize = 15.sp)
                // The switch only reports the new value. The direct-launch effect above reacts
                // once the caller passes the updated flag back.
                Switch(checked = directLaunchEnabled, onCheckedChange = onDirectLaunchToggle)
            }

            // openPoster is declared locally so that it can be passed as a function reference to
            // both poster rows. It forwards the click with setters for infoDialog, pendingTmdbOpen
            // and tmdbGate, and those setters feed the dialogs further down.
            fun openPoster(click: StartupPosterClick) = startupOpenPosterFromChooser(
                click = click,
                activeUserProfileId = activeUserProfileId,
                userProfiles = userProfiles,
                playlists = playlists,
                upcomingUnavailableMessage = upcomingUnavailableMessage,
                onInfoDialogChange = { dialogUiState.infoDialog = it },
                onPendingTmdbOpenChange = { tmdbUiState.pendingTmdbOpen = it },
                onTmdbGateChange = { tmdbUiState.tmdbGate = it }
            )
            // Previews are rebuilt on every recomposition from the availability caches, keyed by
            // TMDB id. A title with no cache entry gets available and availabilityKnown both
            // false, so it shows no badge.
            val moviePreviews = tmdbMovies.map { m ->
                startupPosterPreview(m.id, m.title, m.originalTitle, m.posterUrl, m.overview, m.releaseDate, m.rating, tmdbAvailabilityState.movieAvailCache[m.id])
            }
            val seriesPreviews = tmdbSeries.map { s ->
                startupPosterPreview(s.id, s.title, s.originalTitle, s.posterUrl, s.overview, s.firstAirDate, s.rating, tmdbAvailabilityState.seriesAvailCache[s.id])
            }
            // Both rows use the same tmdbUiState and openPoster; only the title, the poster type
            // and the list differ. An empty list hides its row entirely, title included.
            StartupPosterRow("Films du moment", StartupPosterType.MOVIE, moviePreviews, tmdbUiState, ::openPoster)
            StartupPosterRow("Séries du moment", StartupPosterType.SERIES, seriesPreviews, tmdbUiState, ::openPoster)
        }
    }

    // Dialogs are composed after the main Column. requireSubscriptionConfig and
    // requireBoxSubscriptionPick are passed as references, so the gated poster flows route
    // unconfigured profiles exactly as a tile click does.
    StartupChooserDialogs(
        dialogUiState = dialogUiState,
        profileUiState = profileUiState,
        tmdbUiState = tmdbUiState,
        activeProfile = activeProfile,
        userProfiles = userProfiles,
        activeUserProfileId = activeUserProfileId,
        activePlaylistId = activePlaylistId,
        playlists = playlists,
        scope = scope,
        prefs = prefs,
        accountConnected = accountConnected,
        serverUrl = serverUrl,
        username = username,
        password = password,
        userAgent = userAgent,
        onSelectProfile = onSelectProfile,
        onSelectPlaylist = onSelectPlaylist,
        onCommitNewProfile = onCommitNewProfile,
        onEdit = onEdit,
        onUpdateProfileName = onUpdateProfileName,
        onUpdateProfileAvatar = onUpdateProfileAvatar,
        onDeleteProfile = onDeleteProfile,
        onOpenProfileDataBackup = onOpenProfileDataBackup,
        onOpenProfileDataRestore = onOpenProfileDataRestore,
        onOpenProfileDataDeleteLocal = onOpenProfileDataDeleteLocal,
        onOpenProfileDataDeleteAllDevices = onOpenProfileDataDeleteAllDevices,
        onPostLoginPickDone = onPostLoginPickDone,
        onToast = onToast,
        onLaunchStartupAction = onLaunchStartupAction,
        onRefreshSubscriptions = onRefreshSubscriptions,
        onSetSubscriptionTravelMode = onSetSubscriptionTravelMode,
        onApplyProfileSubscriptionChange = onApplyProfileSubscriptionChange,
        onSyncEpg = onSyncEpg,
        onClearVodSeriesCache = onClearVodSeriesCache,
        onCreateManualPlaylist = onCreateManualPlaylist,
        onUpdateServer = onUpdateServer,
        onUpdateUser = onUpdateUser,
        onUpdatePass = onUpdatePass,
        onUpdateUserAgent = onUpdateUserAgent,
        onSavePrefs = onSavePrefs,
        onSaveAndEnter = onSaveAndEnter,
        onOpenForgotPinReset = onOpenForgotPinReset,
        onUpdateProfilePinHash = onUpdateProfilePinHash,
        onRequireSubscriptionConfig = ::requireSubscriptionConfig,
        onRequireBoxSubscriptionPick = ::requireBoxSubscriptionPick
    )
}

/** Une affiche du portail : disponible si une variante du cache confirme l'œuvre, inconnue tant qu'une variante n'est ni confirmée ni contredite. */
private fun startupPosterPreview(
    id: Int,
    title: String,
    originalTitle: String?,
    posterUrl: String?,
    overview: String?,
    date: String?,
    voteAverage: Double?,
    cached: TmdbCachedEntry?
) = StartupPosterPreview(
    id = id,
    title = title,
    titleCandidates = listOfNotNull(title, originalTitle?.takeIf { it.isNotBlank() }).distinct(),
    posterUrl = posterUrl,
    overview = overview,
    date = date,
    voteAverage = voteAverage,
    available = cached?.variants?.any { startupCachedVariantConfirmsWork(id, catalogMatchYearHint(date, title), listOfNotNull(title, originalTitle), it) } == true,
    availabilityKnown = cached != null && cached.variants.all {
        // Only variants decide the status. Availability needs one variant to confirm the work.
        // Known needs every variant to be either confirmed or contradicted. Example: one confirmed
        // variant and one undecided variant give available true but known false, so no badge is
        // drawn. An empty variant list gives known true and available false, so the badge reads
        // "Indisponible". The year hint is derived from the date and title for each variant
        // checked.
        startupCachedVariantConfirmsWork(id, catalogMatchYearHint(date, title), listOfNotNull(title, originalTitle), it) ||
            startupCachedVariantContradicted(id, catalogMatchYearHint(date, title), it)
    }
)

/**
 * The row has the Back button on the left, then the version and playlist name, then a weighted
 * spacer that pushes the account button, the two badges and the Subscriptions button to the right.
 * Every button takes a requester from StartupChooserFocusRequesters so that callers can send focus
 * back to it.
 */
@Composable
private fun StartupChooserTopBar(
    topBarStatus: StartupTopBarStatus,
    playlistName: String,
    accountConnected: Boolean,
    focusRequesters: StartupChooserFocusRequesters,
    onReturnToLauncher: () -> Unit,
    onOpenAccountLogin: () -> Unit,
    onOpenInternetInfo: () -> Unit,
    onOpenDns: () -> Unit,
    onOpenSubscriptions: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The Back button is bound to launcherButton and is the only focusable control on the left
        // side.
        StartupChooserButton("Retour", Modifier.focusRequester(focusRequesters.launcherButton), onReturnToLauncher)
        Spacer(Modifier.width(16.dp))
        Text(topBarStatus.appVersionLabel, color = Color(0xFF9A9AA5), fontSize = 14.sp)
        // The playlist name is added only when it is non-blank. It is kept to one line so that a
        // long name cannot push the right group off screen.
        if (playlistName.isNotBlank()) {
            Spacer(Modifier.width(12.dp))
            Text(playlistName, color = Color(0xFF9A9AA5), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The weighted spacer takes the remaining width, which keeps the right group flush right
        // at any label length.
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The handler is built inside the inner Row because it needs that RowScope, and it
            // receives all four right-hand requesters. It is attached only to the account button,
            // so only key events that reach that button pass through it.
            val topBarKeys = StartupChooserTopBarKeyHandler(
                rowScope = this,
                accountButtonFocus = focusRequesters.accountButton,
                internetRoundFocus = focusRequesters.internetButton,
                dnsRoundFocus = focusRequesters.dnsButton,
                subscriptionsButtonFocus = focusRequesters.subscriptionsButton
            )
            // The label shows whether an account is connected; both states open the same login
            // callback.
            StartupChooserButton(
                if (accountConnected) "Compte" else "Connexion compte",
                Modifier.focusRequester(focusRequesters.accountButton).onPreviewKeyEvent(topBarKeys),
                onOpenAccountLogin
            )
            // The Internet badge turns the ARGB Int from internetBadgeColorArgb into a Color. The
            // DNS badge takes a Color directly from topBarStatus.
            StartupBadgeRound(
                label = internetBadgeLabel(topBarStatus.internetReady),
                color = Color(internetBadgeColorArgb(topBarStatus.internetReady)),
                modifier = Modifier.focusRequester(focusRequesters.internetButton),
                onClick = onOpenInternetInfo
            )
            StartupBadgeRound(
                label = dnsBadgeLabel(topBarStatus.dnsStatusOk),
                color = topBarStatus.dnsStatusColor,
                modifier = Modifier.focusRequester(focusRequesters.dnsButton),
                onClick = onOpenDns
            )
            StartupChooserButton("Abonnements", Modifier.focusRequester(focusRequesters.subscriptionsButton), onOpenSubscriptions)
        }
    }
}

/**
 * A pill made from a large corner radius, which Compose clamps to half the height. onFocusChanged
 * sits before clickable, so it reports the focus of the clickable's node, and the caller's
 * requester at the head of the chain targets that same node. Focus lightens the background.
 */
@Composable
private fun StartupBadgeRound(label: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(999.dp))
            .background(if (focused) Color(0xFF34343F) else Color(0xFF1C1C24))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box(Modifier.size(10.dp).background(color, CircleShape))
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}

/**
 * The same chain order as the badge, so focus is observed on the clickable's node. Focus swaps to
 * a white background and black text. It is internal, and the dialogs here use it for every action
 * button.
 */
@Composable
internal fun StartupChooserButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) Color.White else Color(0xFF24242E))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp)
    ) {
        Text(label, color = if (focused) Color.Black else Color.White, fontSize = 14.sp)
    }
}

/**
 * The tile is 132dp wide, and the bordered box inside is 112dp plus 4dp padding. On focus, the
 * border grows from 1dp to 3dp and turns white, and the caption brightens.
 */
@Composable
private fun StartupAddProfileTile(modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .width(132.dp)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .padding(4.dp)
                .size(112.dp)
                .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color(0xFF55555F), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text("+", color = Color.White, fontSize = 48.sp)
        }
        Text("Ajouter un profil", color = if (focused) Color.White else Color(0xFFB0B0B8), fontSize = 16.sp)
    }
}

/**
 * Each entry appears only when its input is set. The two retry buttons appear only together with a
 * startup error.
 */
@Composable
private fun StartupChooserStatus(
    startupError: String,
    syncOverlay: Pair<String, Float>?,
    remoteManaged: Boolean,
    remoteMessage: String,
    tmdbError: String,
    autoSyncInfo: String?,
    epgSyncActive: Boolean,
    matchIndexLoading: Boolean,
    onRetryStartup: () -> Unit,
    onRetryStartupAndEnter: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (startupError.isNotBlank()) {
            Text(startupError, color = Color(0xFFFF6B6B), fontSize = 15.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StartupChooserButton("Réessayer", onClick = onRetryStartup)
                StartupChooserButton("Réessayer et entrer", onClick = onRetryStartupAndEnter)
            }
        }
        if (syncOverlay != null) {
            Text(syncOverlay.first, color = Color.White, fontSize = 15.sp)
            // The progress is clamped to the range 0 to 1, so a reported 1.4 draws a full bar and
            // -0.2 draws an empty one.
            LinearProgressIndicator(progress = { syncOverlay.second.coerceIn(0f, 1f) }, modifier = Modifier.width(360.dp))
        }
        if (remoteManaged && remoteMessage.isNotBlank()) Text(remoteMessage, color = Color(0xFFFFD54F), fontSize = 15.sp)
        if (tmdbError.isNotBlank()) Text(tmdbError, color = Color(0xFFB0B0B8), fontSize = 15.sp)
        if (!autoSyncInfo.isNullOrBlank()) Text(autoSyncInfo, color = Color(0xFFB0B0B8), fontSize = 14.sp)
        if (epgSyncActive) Text("Synchronisation du guide TV…", color = Color(0xFFB0B0B8), fontSize = 14.sp)
        if (matchIndexLoading) Text("Recherche des titres dans votre catalogue…", color = Color(0xFFB0B0B8), fontSize = 14.sp)
    }
}

/**
 * An empty list returns before anything is drawn, title included. The focus reference is
 * remembered per tmdbUiState, and each row keeps its own scroll state.
 */
@Composable
private fun StartupPosterRow(
    title: String,
    type: StartupPosterType,
    previews: List<StartupPosterPreview>,
    tmdbUiState: StartupChooserTmdbUiState,
    onOpen: (StartupPosterClick) -> Unit
) {
    if (previews.isEmpty()) return
    val onPosterFocusChange = remember(tmdbUiState) { StartupChooserMainContentPosterFocusReference(tmdbUiState) }
    val rowState = rememberLazyListState()
    Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    LazyRow(state = rowState, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Keys join the type name and the TMDB id, for example "MOVIE_550", so each poster keeps
        // its focus state as the list changes.
        itemsIndexed(previews, key = { _, p -> "${type.name}_${p.id}" }) { _, preview ->
            val click = StartupPosterClick(type, preview)
            var focused by remember { mutableStateOf(false) }
            Column(
                modifier = Modifier
                    .width(120.dp)
                    .onFocusChanged {
                        focused = it.isFocused
                        onPosterFocusChange(click, it.isFocused)
                    }
                    .clickable { onOpen(click) }
            ) {
                Box(
                    modifier = Modifier
                        .size(width = 120.dp, height = 180.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF1C1C24))
                        .border(if (focused) 3.dp else 0.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
                ) {
                    // Coil loads the poster URL into the fixed 120 by 180 box, cropped to fill it.
                    AsyncImage(model = preview.posterUrl, contentDescription = preview.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    // The badge is drawn only when availability is known. Otherwise the poster
                    // stays plain, even if one variant already confirms the work.
                    if (preview.availabilityKnown) {
                        Text(
                            if (preview.available) "Disponible" else "Indisponible",
                            color = Color.White,
                            fontSize = 10.sp,
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(4.dp)
                                .background(if (preview.available) Color(0xCC2E7D32) else Color(0xCC616161), RoundedCornerShape(4.dp))
                                .padding(horizontal = 4.dp, vertical = 1.dp)
                        )
                    }
                }
                Text(preview.title, color = Color(0xFFB0B0B8), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Cadre commun des dialogues du portail. */
@Composable
internal fun StartupChooserDialogFrame(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The frame's height is capped at 560dp and its contents scroll inside it, so long dialogs
    // stay on screen. The title comes first, then the caller's ColumnScope content.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .background(Color(0xFF16161D), RoundedCornerShape(16.dp))
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * Each block below tests its own field independently, so more than one dialog can be composed in
 * the same pass. Buttons reset their own flag and call the caller's callbacks, and suspend work
 * runs through onLaunchStartupAction.
 */
@Composable
private fun StartupChooserDialogs(
    dialogUiState: StartupChooserDialogsUiState,
    profileUiState: StartupChooserProfileUiState,
    tmdbUiState: StartupChooserTmdbUiState,
    activeProfile: UserProfile,
    userProfiles: List<UserProfile>,
    activeUserProfileId: String,
    activePlaylistId: String,
    playlists: List<XtreamPlaylist>,
    scope: CoroutineScope,
    prefs: android.content.SharedPreferences,
    accountConnected: Boolean,
    serverUrl: String,
    username: String,
    password: String,
    userAgent: String,
    onSelectProfile: (String) -> Unit,
    onSelectPlaylist: (String, Boolean) -> Unit,
    onCommitNewProfile: (UserProfile, String) -> Boolean,
    onEdit: (EditorState) -> Unit,
    onUpdateProfileName: (String) -> Unit,
    onUpdateProfileAvatar: (String) -> Unit,
    onDeleteProfile: () -> Unit,
    onOpenProfileDataBackup: () -> Unit,
    onOpenProfileDataRestore: () -> Unit,
    onOpenProfileDataDeleteLocal: () -> Unit,
    onOpenProfileDataDeleteAllDevices: () -> Unit,
    onPostLoginPickDone: () -> Unit,
    onToast: (String) -> Unit,
    onLaunchStartupAction: ((suspend () -> Unit) -> Unit),
    onRefreshSubscriptions: (suspend () -> String),
    onSetSubscriptionTravelMode: (suspend (String, Boolean) -> String),
    onApplyProfileSubscriptionChange: (suspend (String) -> String),
    onSyncEpg: () -> Unit,
    onClearVodSeriesCache: () -> Unit,
    onCreateManualPlaylist: () -> String,
    onUpdateServer: (String) -> Unit,
    onUpdateUser: (String) -> Unit,
    onUpdatePass: (String) -> Unit,
    onUpdateUserAgent: (String) -> Unit,
    onSavePrefs: () -> Unit,
    onSaveAndEnter: () -> Unit,
    onOpenForgotPinReset: () -> Unit,
    onUpdateProfilePinHash: (String) -> Unit,
    onRequireSubscriptionConfig: () -> Unit,
    onRequireBoxSubscriptionPick: () -> Unit
) {
    // Dismissing the actions dialog, its Close button and a confirmed deletion all leave manage
    // mode through this one helper.
    val closeManagement = { exitStartupProfileManagement(profileUiState, dialogUiState) }

    // The info pair is destructured into title and text, and both OK and dismiss set it back to
    // null.
    dialogUiState.infoDialog?.let { (title, text) ->
        StartupChooserDialogFrame(title, onDismiss = { dialogUiState.infoDialog = null }) {
            Text(text, color = Color(0xFFD0D0D8), fontSize = 15.sp)
            StartupChooserButton("OK", onClick = { dialogUiState.infoDialog = null })
        }
    }

    if (dialogUiState.showProfileActions) {
        // The dialog edits activeProfile. Sub-dialog buttons only raise their own flag and leave
        // showProfileActions set, so this menu stays composed beneath them.
        StartupChooserDialogFrame(activeProfile.name, onDismiss = closeManagement) {
            // The editor is prefilled with the current name and is not a password field. Its
            // lambda forwards the text confirmed in StartupEditorDialog.
            StartupChooserButton("Renommer", onClick = {
                onEdit(EditorState("Nom du profil", activeProfile.name, false) { onUpdateProfileName(it) })
            })
            StartupChooserButton("Changer d'avatar", onClick = { dialogUiState.showAvatarPicker = true })
            StartupChooserButton("Code PIN", onClick = { dialogUiState.showPinMenu = true })
            // Seeding the selection with the profile's current subscription puts the checkmark on
            // that entry when the dialog opens.
            StartupChooserButton("Abonnement du profil", onClick = {
                dialogUiState.profileSubscriptionSelectionId = activeProfile.subscriptionId
                dialogUiState.showProfileSubscriptionDialog = true
            })
            StartupChooserButton("Données du profil", onClick = { dialogUiState.showProfileDataActions = true })
            StartupChooserButton("Page de démarrage", onClick = { dialogUiState.showStartPage = true })
            StartupChooserButton("Supprimer le profil", onClick = { dialogUiState.showDeleteProfileConfirm = true })
            StartupChooserButton("Fermer", onClick = closeManagement)
        }
    }

    if (dialogUiState.showStartPage) {
        // The start page dialog gets the shared prefs and the active profile id, and its close
        // callback only resets showStartPage.
        StartupStartPageDialog(prefs, activeUserProfileId, scope, onToast) { dialogUiState.showStartPage = false }
    }

    if (dialogUiState.showProfileDataActions) {
        // Each action closes this dialog before calling out, so the screen it opens does not
        // appear under a leftover menu.
        val close = { dialogUiState.showProfileDataActions = false }
        StartupChooserDialogFrame("Données du profil", onDismiss = close) {
            StartupChooserButton("Sauvegarder", onClick = { close(); onOpenProfileDataBackup() })
            StartupChooserButton("Restaurer", onClick = { close(); onOpenProfileDataRestore() })
            StartupChooserButton("Supprimer sur cet appareil", onClick = { close(); onOpenProfileDataDeleteLocal() })
            StartupChooserButton("Supprimer sur tous les appareils", onClick = { close(); onOpenProfileDataDeleteAllDevices() })
            StartupChooserButton("Fermer", onClick = close)
        }
    }

    if (dialogUiState.showAvatarPicker) {
        val close = { dialogUiState.showAvatarPicker = false }
        StartupChooserDialogFrame("Choisir un avatar", onDismiss = close) {
            // A fixed 6-column grid at 360dp tall. Choosing an avatar saves the key and closes the
            // picker.
            LazyVerticalGrid(columns = GridCells.Fixed(6), modifier = Modifier.height(360.dp)) {
                items(AVATAR_OPTIONS, key = { it.key }) { option ->
                    var focused by remember { mutableStateOf(false) }
                    Box(
                        modifier = Modifier
                            .padding(6.dp)
                            .onFocusChanged { focused = it.isFocused }
                            .clickable {
                                onUpdateProfileAvatar(option.key)
                                close()
                            }
                    ) {
                        // An avatar is highlighted when it has focus or when it is the profile's
                        // current avatar.
                        AnimatedAvatarImage(option.resId, 58.dp, focused || option.key == activeProfile.avatarKey, 12.dp)
                    }
                }
            }
        }
    }

    // With a PIN set, change starts at step 0, which checks the current code. Without one, enable
    // starts at step 1, which asks for a new code. The candidate is cleared first so that an
    // earlier attempt cannot skip the entry step.
    if (dialogUiState.showPinMenu) {
        val close = { dialogUiState.showPinMenu = false }
        StartupChooserDialogFrame("Code PIN du profil", onDismiss = close) {
            val hasPin = !activeProfile.pinHash.isNullOrBlank()
            StartupChooserButton(if (hasPin) "Modifier le code PIN" else "Définir un code PIN", onClick = {
                close()
                dialogUiState.pinSetupCandidate = null
                dialogUiState.pinSetupStep = if (hasPin) 0 else 1
                dialogUiState.pinSetupMode = if (hasPin) PinSetupMode.CHANGE else PinSetupMode.ENABLE
            })
            if (hasPin) {
                // Removing the PIN first asks for the current code through the shared unlock
                // request, then saves an empty hash. openProfile treats a blank hash as no PIN.
                StartupChooserButton("Retirer le code PIN", onClick = {
                    close()
                    dialogUiState.pinUnlockRequest = PinUnlockRequest(activeProfile.pinHash.orEmpty()) { onUpdateProfilePinHash("") }
                })
            }
            StartupChooserButton("Code PIN oublié", onClick = { close(); onOpenForgotPinReset() })
            StartupChooserButton("Fermer", onClick = close)
        }
    }

    // Création ou changement du code : code actuel (changement), nouveau code, puis confirmation.
    dialogUiState.pinSetupMode?.let {
        // All three fields are reset together, so the next set or change flow starts from step 0
        // with no candidate.
        val closeSetup = {
            dialogUiState.pinSetupMode = null
            dialogUiState.pinSetupCandidate = null
            dialogUiState.pinSetupStep = 0
        }
        val candidate = dialogUiState.pinSetupCandidate
        // Steps run in order: the current code at step 0, then a new code while no candidate
        // exists, then confirmation against pinHashOf(candidate). Example: enabling with 1234
        // stores the candidate "1234", and typing 1234 again saves pinHashOf("1234") and shows a
        // toast. Dismissing at any step discards everything.
        when {
            dialogUiState.pinSetupStep == 0 ->
                PinKeypadDialog("Code PIN actuel", activeProfile.pinHash.orEmpty(), onSuccess = { dialogUiState.pinSetupStep = 1 }, onDismiss = closeSetup)
            candidate == null ->
                PinKeypadDialog("Nouveau code PIN", "", onSuccess = { dialogUiState.pinSetupCandidate = it }, onDismiss = closeSetup)
            else -> PinKeypadDialog("Confirmez le code PIN", pinHashOf(candidate), onSuccess = {
                onUpdateProfilePinHash(pinHashOf(it))
                closeSetup()
                onToast("Code PIN enregistré.")
            }, onDismiss = closeSetup)
        }
    }

    // Profil (ou affiche) protégé : le bon code lance l'action demandée.
    dialogUiState.pinUnlockRequest?.let { request ->
        PinKeypadDialog("Code PIN du profil", request.expectedHash, onSuccess = {
            dialogUiState.pinUnlockRequest = null
            request.onUnlocked()
        }, onDismiss = { dialogUiState.pinUnlockRequest = null })
    }

    // The confirmation closes first, then deletes, then leaves manage mode, so the actions menu
    // does not stay open on the removed profile.
    if (dialogUiState.showDeleteProfileConfirm) {
        val close = { dialogUiState.showDeleteProfileConfirm = false }
        StartupChooserDialogFrame("Supprimer « ${activeProfile.name} » ?", onDismiss = close) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StartupChooserButton("Supprimer", onClick = {
                    close()
                    onDeleteProfile()
                    closeManagement()
                })
                StartupChooserButton("Annuler", onClick = close)
            }
        }
    }

    // The loading flag ignores further taps while a change is being applied. The checkmark moves
    // at once, and when the suspend call returns, the flag clears, the dialog closes and any
    // non-blank message appears as a toast. Close hides the dialog without resetting the loading
    // flag.
    if (dialogUiState.showProfileSubscriptionDialog) {
        val close = { dialogUiState.showProfileSubscriptionDialog = false }
        StartupChooserDialogFrame("Abonnement du profil", onDismiss = close) {
            playlists.forEach { p ->
                val label = if (p.id == dialogUiState.profileSubscriptionSelectionId) "✓ ${p.name}" else p.name
                StartupChooserButton(label, onClick = {
                    if (!dialogUiState.profileSubscriptionLoading) {
                        dialogUiState.profileSubscriptionSelectionId = p.id
                        dialogUiState.profileSubscriptionLoading = true
                        onLaunchStartupAction {
                            val message = onApplyProfileSubscriptionChange(p.id)
                            dialogUiState.profileSubscriptionLoading = false
                            dialogUiState.showProfileSubscriptionDialog = false
                            if (message.isNotBlank()) onToast(message)
                        }
                    }
                })
            }
            if (dialogUiState.profileSubscriptionLoading) Text("Application…", color = Color(0xFFB0B0B8))
            StartupChooserButton("Fermer", onClick = close)
        }
    }

    // Mode voyage : l'activation demande confirmation, la désactivation part aussitôt ; la réponse du compte s'applique.
    val travelModeController = remember {
        // The controller is remembered without keys, so one instance, built with the callbacks of
        // the first composition, lives across recompositions. Its answers are reported through
        // infoDialog under the title "Mode voyage".
        StartupTravelModeToggleController(onLaunchStartupAction, onSetSubscriptionTravelMode, onToast) { dialogUiState.infoDialog = "Mode voyage" to it }
    }
    // The confirmation is composed only while the controller holds a pending activation. Confirm
    // and Cancel both go back to the controller.
    travelModeController.pendingActivation?.let { pending ->
        StartupChooserDialogFrame("Activer le mode voyage pour « ${pending.name} » ?", onDismiss = travelModeController::cancelActivation) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StartupChooserButton("Activer", onClick = travelModeController::confirmActivation)
                StartupChooserButton("Annuler", onClick = travelModeController::cancelActivation)
            }
        }
    }

    if (dialogUiState.showSubscriptions) {
        // Closing throws away any new profile draft and any box pick. When the dialog was opened
        // after a login, it also reports onPostLoginPickDone, once, by clearing that flag first.
        val close = {
            dialogUiState.showSubscriptions = false
            dialogUiState.pendingNewProfileDraft = null
            dialogUiState.pendingBoxSubscriptionPick = false
            if (dialogUiState.pendingPostLoginSubscriptionPick) {
                dialogUiState.pendingPostLoginSubscriptionPick = false
                onPostLoginPickDone()
            }
        }
        // Assign mode changes the title and hides the management buttons below.
        val assign = dialogUiState.subscriptionsMode == SubscriptionsDialogMode.ASSIGN_TO_PROFILE
        StartupChooserDialogFrame(if (assign) "Choisir l'abonnement du profil" else "Abonnements", onDismiss = close) {
            if (playlists.isEmpty()) Text("Aucun abonnement enregistré.", color = Color(0xFFB0B0B8))
            // pick routes by state. A parked draft is committed with the chosen id and released
            // only when the commit returns true, though the dialog closes either way. Assign mode
            // applies the change to the profile asynchronously and closes afterwards. Otherwise
            // the playlist is selected with true and the dialog closes through close, which also
            // finishes any post-login pick.
            fun pick(p: XtreamPlaylist) {
                val draft = dialogUiState.pendingNewProfileDraft
                when {
                    draft != null -> {
                        if (onCommitNewProfile(draft, p.id)) dialogUiState.pendingNewProfileDraft = null
                        dialogUiState.showSubscriptions = false
                    }
                    assign -> onLaunchStartupAction {
                        val message = onApplyProfileSubscriptionChange(p.id)
                        dialogUiState.showSubscriptions = false
                        if (message.isNotBlank()) onToast(message)
                    }
                    else -> {
                        onSelectPlaylist(p.id, true)
                        dialogUiState.pendingBoxSubscriptionPick = false
                        close()
                    }
                }
            }
            // Un choix à faire (profil, nouveau profil, abonnement du boîtier) : cartes à choisir ; sinon
            // les cartes des abonnements avec leur ligne « Mode voyage ».
            val picking = assign || dialogUiState.pendingNewProfileDraft != null || dialogUiState.pendingBoxSubscriptionPick
            // These states are remembered without keys, so they live only while the dialog is
            // composed and start over the next time it opens. candidateId starts on the active
            // playlist.
            val listState = rememberLazyListState()
            val firstCard = remember { FocusRequester() }
            val labels = remember(playlists) { subscriptionDisplayLabels(playlists) }
            val candidateId = remember { mutableStateOf<String?>(activePlaylistId) }
            val accountVerifying = remember { mutableStateOf(false) }
            val travelRowFocus = remember { mutableMapOf<String, FocusRequester>() }
            val noServerNames = remember { mutableStateOf<Map<String, List<String>>?>(null) }
            // The pick callback looks the playlist up by id and ignores an id that matches none.
            val itemContent = SubscriptionItemContent(
                playlists, labels, activePlaylistId, firstCard, scope, listState, candidateId,
                { id -> playlists.firstOrNull { it.id == id }?.let(::pick) },
                dialogUiState.pendingPostLoginSubscriptionPick, userProfiles, playlists,
                dialogUiState.pendingPostLoginSubscriptionPick, prefs, noServerNames
            )
            // The managed rows receive the travel mode controller and the loading flag, so the
            // travel mode line and the subscription rows share state with the dialogs above.
            val rowContent = SubscriptionRowContent(
                playlists, labels, activePlaylistId, firstCard, scope, listState, ::isSubscriptionConfigured,
                travelRowFocus, travelModeController, scope, dialogUiState.profileSubscriptionLoading, accountVerifying
            )
            // A LazyColumn inside the frame's verticalScroll needs a bounded height, or Compose
            // fails when measuring it. The 360dp cap provides that bound.
            LazyColumn(state = listState, modifier = Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by playlist id. The picking flag decides per composition whether
                // each row is a pick card or a managed row.
                items(playlists.size, key = { playlists[it].id }) { index ->
                    if (picking) itemContent(this, index) else with(rowContent) { Content(index) }
                }
            }
            if (!assign) {
                // A manual playlist is created, and its returned id is not used. The credentials
                // dialog then opens, and the return flag reopens this list when credentials close.
                StartupChooserButton("Ajouter un abonnement", onClick = {
                    onCreateManualPlaylist()
                    dialogUiState.returnToSubscriptionsAfterCredentials = true
                    dialogUiState.showSubscriptions = false
                    dialogUiState.showCredentials = true
                })
                StartupChooserButton("Actualiser depuis le compte", onClick = {
                    onLaunchStartupAction {
                        val message = onRefreshSubscriptions()
                        if (message.isNotBlank()) onToast(message)
                    }
                })
                StartupChooserButton("Synchroniser le guide TV", onClick = onSyncEpg)
                StartupChooserButton("Vider le cache films et séries", onClick = onClearVodSeriesCache)
            }
            StartupChooserButton("Fermer", onClick = close)
        }
    }

    if (dialogUiState.showCredentials) {
        // Closing the credentials returns to the subscriptions list only when that list opened
        // this dialog, and the flag is cleared so the return happens once.
        val close = {
            dialogUiState.showCredentials = false
            if (dialogUiState.returnToSubscriptionsAfterCredentials) {
                dialogUiState.returnToSubscriptionsAfterCredentials = false
                dialogUiState.showSubscriptions = true
            }
        }
        StartupChooserDialogFrame("Identifiants de l'abonnement", onDismiss = close) {
            // Typed text in white, as the dialogs' other texts on their dark background.
            val fieldText = LocalTextStyle.current.copy(color = Color.White)
            OutlinedTextField(value = serverUrl, onValueChange = onUpdateServer, label = { Text("Serveur") }, singleLine = true, textStyle = fieldText)
            OutlinedTextField(value = username, onValueChange = onUpdateUser, label = { Text("Identifiant") }, singleLine = true, textStyle = fieldText)
            OutlinedTextField(
                value = password,
                onValueChange = onUpdatePass,
                label = { Text("Mot de passe") },
                singleLine = true,
                textStyle = fieldText,
                visualTransformation = PasswordVisualTransformation()
            )
            OutlinedTextField(value = userAgent, onValueChange = onUpdateUserAgent, label = { Text("User-Agent") }, singleLine = true, textStyle = fieldText)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Save writes the values and then closes, which may reopen the subscriptions list.
                StartupChooserButton("Enregistrer", onClick = { onSavePrefs(); close() })
                // Save and enter clears the return flag before hiding the dialog, so the
                // subscriptions list does not reappear underneath the entry.
                StartupChooserButton("Enregistrer et entrer", onClick = {
                    dialogUiState.returnToSubscriptionsAfterCredentials = false
                    dialogUiState.showCredentials = false
                    onSaveAndEnter()
                })
                // Help opens on top and leaves the credentials dialog composed.
                StartupChooserButton("Aide", onClick = { dialogUiState.showConnectHelp = true })
            }
        }
    }

    if (dialogUiState.showConnectHelp) {
        val close = { dialogUiState.showConnectHelp = false }
        StartupChooserDialogFrame("Aide à la connexion", onDismiss = close) {
            Text(
                "Saisissez l'adresse du serveur, l'identifiant et le mot de passe fournis avec votre abonnement, " +
                    "ou connectez votre compte pour récupérer vos abonnements.",
                color = Color(0xFFD0D0D8),
                fontSize = 15.sp
            )
            StartupChooserButton("OK", onClick = close)
        }
    }

    // Affiche cliquée sans profil configuré : choisir d'abord le profil qui l'ouvrira.
    tmdbUiState.tmdbGate?.let { gate ->
        val rowState = rememberLazyListState()
        // All tiles share one requester. GatedProfileItem receives the active profile's id as the
        // default focus, and the effect at the end of the dialog requests focus on it.
        val focus = remember { FocusRequester() }
        // Dismissing only clears the gate, and no profile is selected.
        StartupChooserDialogFrame("Qui regarde « ${gate.item.title} » ?", onDismiss = { tmdbUiState.tmdbGate = null }) {
            LazyRow(state = rowState, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Each profile is wired with the same checks openProfile uses: configured, needs a
                // box subscription choice, and best playlist. A protected profile raises the
                // shared PIN unlock request, so the same keypad handles both tiles and posters.
                items(userProfiles.size) { index ->
                    GatedProfileItem(
                        items = userProfiles,
                        index = index,
                        isProfileConfigured = { startupIsProfileConfigured(it, userProfiles, playlists) },
                        defaultFocusId = activeUserProfileId,
                        focus = focus,
                        rowState = rowState,
                        scope = scope,
                        activeUserProfileId = activeUserProfileId,
                        gate = gate,
                        onSelectProfile = onSelectProfile,
                        needsBoxSubscriptionChoice = { startupNeedsBoxSubscriptionChoice(prefs, it, playlists, accountConnected) },
                        bestPlaylistIdFor = { startupBestPlaylistIdFor(it, userProfiles, playlists, activePlaylistId, prefs) },
                        onSelectPlaylist = onSelectPlaylist,
                        onRequireSubscriptionConfig = onRequireSubscriptionConfig,
                        onRequireBoxSubscriptionPick = onRequireBoxSubscriptionPick,
                        onSetPendingTmdbOpen = { tmdbUiState.pendingTmdbOpen = it },
                        onClearTmdbGate = { tmdbUiState.tmdbGate = null },
                        onRequestPinUnlock = { hash, onUnlocked -> dialogUiState.pinUnlockRequest = PinUnlockRequest(hash, onUnlocked) }
                    )
                }
            }
            // Focus is requested each time the gate changes. runCatching covers a requester that
            // is not attached yet.
            LaunchedEffect(gate) { runCatching { focus.requestFocus() } }
        }
    }

    // Qualité choisie : le profil qui ouvrira cette version.
    tmdbUiState.qualityProfileGate?.let { qualityGate ->
        val rowState = rememberLazyListState()
        // A quality choice reuses the gated row pattern. ProfileItem also carries the pending item
        // and the chosen option, and clears both gates when it is done.
        val focus = remember { FocusRequester() }
        StartupChooserDialogFrame(qualityGate.option.displayName, onDismiss = { tmdbUiState.qualityProfileGate = null }) {
            LazyRow(state = rowState, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                items(userProfiles.size) { index ->
                    ProfileItem(
                        items = userProfiles,
                        index = index,
                        isProfileConfigured = { startupIsProfileConfigured(it, userProfiles, playlists) },
                        defaultFocusId = activeUserProfileId,
                        focus = focus,
                        rowState = rowState,
                        scope = scope,
                        activeUserProfileId = activeUserProfileId,
                        onSelectProfile = onSelectProfile,
                        needsBoxSubscriptionChoice = { startupNeedsBoxSubscriptionChoice(prefs, it, playlists, accountConnected) },
                        bestPlaylistIdFor = { startupBestPlaylistIdFor(it, userProfiles, playlists, activePlaylistId, prefs) },
                        onSelectPlaylist = onSelectPlaylist,
                        onClearQualityProfileGate = { tmdbUiState.qualityProfileGate = null },
                        onRequireSubscriptionConfig = onRequireSubscriptionConfig,
                        onRequireBoxSubscriptionPick = onRequireBoxSubscriptionPick,
                        onSetPendingTmdbOpen = { tmdbUiState.pendingTmdbOpen = it },
                        onClearTmdbGate = { tmdbUiState.tmdbGate = null },
                        pending = qualityGate.pending,
                        option = qualityGate.option,
                        onRequestPinUnlock = { hash, onUnlocked -> dialogUiState.pinUnlockRequest = PinUnlockRequest(hash, onUnlocked) }
                    )
                }
            }
            // Focus is requested again for each new quality gate, and a requester that is not
            // attached yet is ignored.
            LaunchedEffect(qualityGate) { runCatching { focus.requestFocus() } }
        }
    }
}

/** Éditeur de texte simple pour un [EditorState] (nom de profil…). */
@Composable
internal fun StartupEditorDialog(editor: EditorState, onDismiss: () -> Unit) {
    // Keying on the editor resets the field to the new initial text whenever a different editor is
    // shown.
    var value by remember(editor) { mutableStateOf(editor.initial) }
    StartupChooserDialogFrame(editor.title, onDismiss = onDismiss) {
        OutlinedTextField(
            value = value,
            onValueChange = { value = it },
            singleLine = true,
            textStyle = LocalTextStyle.current.copy(color = Color.White),
            visualTransformation = if (editor.isPassword) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The text is trimmed before it is handed on, so "  Salon " arrives as "Salon". Cancel
            // and dismiss close without calling onValue.
            StartupChooserButton("Valider", onClick = {
                editor.onValue(value.trim())
                onDismiss()
            })
            StartupChooserButton("Annuler", onClick = onDismiss)
        }
    }
}
