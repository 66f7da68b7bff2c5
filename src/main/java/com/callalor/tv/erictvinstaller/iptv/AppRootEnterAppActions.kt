/*
 * Moves a chosen profile from the startup screen into the app. It first builds and saves the home
 * sections when the cache is incomplete, then opens the profile's start page. After that it loads
 * the live list and, if asked, warms the VOD and series categories. Most work is handed to the
 * injected action objects. Shared UI state is read and written through uiState and through the
 * MutableState holders passed to the constructor. When no catalogue is cached at startup,
 * enterAppWithoutSync runs a full login and sync instead and leaves the user on profile selection.
 * uiState.profileEnterInFlight is shared by every entry path and is cleared on success, on failure
 * and on cancel.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The MutableState parameters are owned by the caller. Writes through them here show up wherever
 * the caller reads the same holders.
 */
internal class AppRootEnterAppActions(
    internal val context: Context,
    internal val prefs: SharedPreferences,
    internal val uiState: AppRootUiState,
    private val serverState: AppRootServerState,
    private val scope: CoroutineScope,
    val userDao: UserDao,
    val catalogDao: IptvDao,
    val xtreamRepo: XtreamRepository,
    private val activeUserProfileIdState: MutableState<String>,
    private val activePlaylistIdState: MutableState<String>,
    private val homeRestoreFocusKeyState: MutableState<String?>,
    private val paneDepthState: MutableState<Int>,
    private val loadingState: MutableState<Boolean>,
    private val xtreamErrorState: MutableState<String?>,
    private val syncOverlayState: MutableState<Pair<String, Float>?>,
    private val pendingLiveStreamIdState: MutableState<Int?>,
    private val pendingStartPageLiveStreamIdState: MutableState<Int?>,
    private val pendingReplayStreamIdState: MutableState<Int?>,
    private val pendingStartPageRadioStreamIdState: MutableState<Int?>,
    private val xtreamBrowserLoader: AppRootXtreamBrowserLoaderActions,
    private val profileRestoreActions: AppRootProfileRestoreActions,
    private val goCallback: (Section, Boolean) -> Unit,
    private val coldStartActions: AppRootColdStartActions,
    private val xtreamConnection: AppRootXtreamConnection,
    private val accountSyncActions: AppRootAccountSyncActions,
    private val hasCachedStartupCatalog: suspend (String?) -> Boolean,
    private val readPlaylistScopedSyncMs: (String) -> Long,
    private val startupSyncActions: AppRootXtreamStartupSync,
    internal val profileConfigActions: AppRootProfileConfigActions,
    private val tmdbRefreshActions: AppRootTmdbRefreshActions,
    private val startupEnterDelayMs: Long,
    private val sectionState: MutableState<Section>,
) {
    // Each delegate reads and writes the value of its MutableState through the Compose
    // getValue/setValue operators, so plain assignment updates the shared holder.
    private var activeUserProfileId: String by activeUserProfileIdState
    private var activePlaylistId: String by activePlaylistIdState
    private var homeRestoreFocusKey: String? by homeRestoreFocusKeyState
    private var paneDepth: Int by paneDepthState
    private var loading: Boolean by loadingState
    private var xtreamError: String? by xtreamErrorState
    private var syncOverlay: Pair<String, Float>? by syncOverlayState
    private var pendingLiveStreamId: Int? by pendingLiveStreamIdState

    // Clears the in-flight flag so enterAppAndLoadInitialLive will run again. It also increments
    // both epoch counters, which only grow here, so a reader holding an older value sees a change.
    internal fun cancelStartupProfileEnterLoading() {
        uiState.profileEnterInFlight = false
        uiState.startupProfileEnterCancelEpoch++
        uiState.startupFocusEpoch++
    }

    private fun go(section: Section, fromMenu: Boolean = false) {
        goCallback(section, fromMenu)
    }

    /**
     * The section the profile's saved start page opens ([StartPagePolicy.resolve] under its
     * parental locks); HOME for the last page (no last state is kept) and for a direct play, whose channel or
     * station, like a replay page's channel, is handed to its pending start-page effect (AppRootRootEffects).
     */
    private fun startPageSection(): Section {
        // Start-page settings are looked up per subscription and active profile. A profile with no
        // saved entry falls back to a default TvStartPageState.
        val scope = UserDataScope.forCurrentSubscription(prefs, activeUserProfileId)
        val startPage = TvUserPreferencesStore.load(prefs).profiles[scope]?.startPage ?: TvStartPageState()
        val locked = StartPagePolicy.lockedSections(TvParentalStore.load(prefs, activeUserProfileId))
        // The saved channel or station counts as playable here; its pending effect finds it in the catalogue.
        val savedId = startPage.channelId.trim()
        // The trimmed saved id is the only candidate in every playable set, so resolve is judged
        // against that one id rather than the real catalogue.
        val decision = StartPagePolicy.resolve(startPage, StartPagePolicy.Context(
            lockedSections = locked, playableChannelIds = setOf(savedId), replayChannelIds = listOf(savedId), playableRadioIds = setOf(savedId),
        ))
        // PlayChannel and PlayRadio only store their id and fall through to the final when. There
        // they map to HOME because they are not OpenSection. OpenReplay returns TV early.
        when (decision) {
            is StartPagePolicy.Decision.PlayChannel -> pendingStartPageLiveStreamIdState.value = decision.channelId
            is StartPagePolicy.Decision.OpenReplay -> { pendingReplayStreamIdState.value = decision.channelId; return Section.TV }
            is StartPagePolicy.Decision.PlayRadio -> pendingStartPageRadioStreamIdState.value = decision.radioId
            else -> Unit
        }
        // Only an OpenSection decision maps to a real section, and replay shares TV. For example,
        // SECTION_MOVIES gives VOD, while any unknown or null section gives HOME.
        return when ((decision as? StartPagePolicy.Decision.OpenSection)?.section) {
            StartPagePolicy.SECTION_TV, StartPagePolicy.SECTION_REPLAY -> Section.TV
            StartPagePolicy.SECTION_RADIO -> Section.RADIO
            StartPagePolicy.SECTION_MOVIES -> Section.VOD
            StartPagePolicy.SECTION_SERIES -> Section.SERIES
            else -> Section.HOME
        }
    }

    private suspend fun awaitColdStartNonCriticalDelay(
        showOverlay: Boolean,
        overlayLabel: String,
    ) {
        coldStartActions.awaitColdStartNonCriticalDelay(
            showOverlay = showOverlay,
            overlayLabel = overlayLabel,
        )
    }

    // The returned StartupSyncResult is checked in enterAppWithoutSync for isFullSuccess and for
    // its fatal, VOD and series error fields.
    private suspend fun runFullLoginAndSyncSafely(
        api: XtreamApi,
        repo: XtreamRepository,
        playlistId: String,
        origin: String,
    ): StartupSyncResult {
        return startupSyncActions.runFullLoginAndSyncSafely(
            api = api,
            repo = repo,
            playlistId = playlistId,
            origin = origin,
        )
    }

    private suspend fun refreshTmdbPreviewDataIfNeeded(
        force: Boolean = false,
    ) {
        tmdbRefreshActions.refreshTmdbPreviewDataIfNeeded(force = force)
    }

    suspend fun loadXtreamSafely(type: ContentType, origin: String): Boolean {
        return xtreamBrowserLoader.loadSafely(type, origin)
    }

    // The cache key joins playlistName and activePlaylistId with "__", so "Main" and "42" give
    // "Main__42". prepareHomeEnvironmentIfNeeded builds the same key.
    fun hasCompleteCachedHomeEnvironment(): Boolean {
        val pid = activeUserProfileId.orEmpty()
        val scope = "${serverState.playlistName}__${activePlaylistId}"
        // A blank profile or playlist counts as complete, so enterAppAndLoadInitialLive skips
        // preparation instead of building sections it cannot key.
        if (pid.isBlank() || activePlaylistId.isNullOrBlank()) return true
        // Any exception while reading or checking the cache counts as incomplete, which lets
        // preparation run.
        return runCatching {
            HomeEngine.hasCompleteHomeEnvironment(
                HomeEngine.readCachedHomeSections(prefs, pid, scope)
            )
        }.getOrDefault(false)
    }

    suspend fun prepareHomeEnvironmentIfNeeded(origin: String) {
        val pid = activeUserProfileId.orEmpty()
        val playlistId = activePlaylistId
        val scope = "${serverState.playlistName}__${playlistId}"
        // With no profile or playlist, it returns without touching the overlay.
        if (pid.isBlank() || playlistId.isNullOrBlank()) return
        val cached = HomeEngine.readCachedHomeSections(prefs, pid, scope)
        if (HomeEngine.hasCompleteHomeEnvironment(cached)) {
            uiState.homeEnvironmentOverlay = null
            return
        }
        // The overlay holds a label and a progress fraction. The two short delays give each of the
        // first labels time on screen.
        uiState.homeEnvironmentOverlay = "Préparation de l'accueil..." to 0.06f
        delay(120)
        uiState.homeEnvironmentOverlay = "Analyse de votre profil..." to 0.08f
        delay(120)
        // Rebuild and persist the home sections until they are complete or the timeout expires.
        withTimeoutOrNull(180_000) {
            while (true) {
                // Any failure in the build or filter steps yields an empty list for this pass
                // instead of ending the loop.
                val sections = runCatching {
                    val favorites = withContext(Dispatchers.IO) { userDao.getFavorites() }
                    val watchHistory = withContext(Dispatchers.IO) { userDao.getAllPlaybacks() }
                    uiState.homeEnvironmentOverlay = "Préparation des derniers ajouts..." to 0.26f
                    val rapid = HomeEngine.buildFast(
                        prefs,
                        pid,
                        playlistId,
                        favorites,
                        watchHistory,
                        catalogDao
                    )
                    // The keys of the fast sections are passed to buildSlow as existingKeys.
                    val alreadyKeys = rapid.map { it.key }.toSet()
                    uiState.homeEnvironmentOverlay = "Recherche des recommandations..." to 0.52f
                    val complements = HomeEngine.buildSlow(
                        prefs = prefs,
                        profileId = pid,
                        playlistName = scope,
                        playlistId = playlistId,
                        favorites = favorites,
                        playbacks = watchHistory,
                        catalogDao = catalogDao,
                        existingKeys = alreadyKeys
                    )
                    uiState.homeEnvironmentOverlay = "Finalisation de l'accueil..." to 0.86f
                    // The slow complements go just before the first "radio" section. For example,
                    // fast [a, radio, b] plus [c, d] gives [a, c, d, radio, b]. With no radio
                    // section they are appended.
                    val merged = if (complements.isEmpty()) {
                        rapid
                    } else {
                        rapid.toMutableList().apply {
                            val radioIndex = indexOfFirst { it.key == "radio" }
                            if (radioIndex >= 0) addAll(radioIndex, complements)
                            else addAll(complements)
                        }
                    }
                    // The parental filter runs on the merged list first, then the visibility
                    // filter for this profile and playlist, both on the IO dispatcher.
                    withContext(Dispatchers.IO) {
                        ContentVisibilityFilter.filterHomeSections(
                            ContentVisibilityFilter.load(
                                prefs,
                                pid,
                                playlistId
                            ),
                            ParentalContentFilter.filterHomeSections(
                                prefs,
                                pid,
                                catalogDao,
                                merged
                            )
                        )
                    }
                }.getOrDefault(emptyList())
                // Only a non-empty result is persisted, so a failed or empty pass leaves the
                // earlier cache as it was.
                if (sections.isNotEmpty()) {
                    HomeEngine.persistHomeSections(prefs, pid, scope, sections)
                }
                if (HomeEngine.hasCompleteHomeEnvironment(sections)) break
                // Incomplete sections are saved anyway, and the loop retries every 1.5 seconds
                // until complete or timed out.
                uiState.homeEnvironmentOverlay = "Finalisation de l'accueil..." to 0.92f
                delay(1_500)
            }
        }
        uiState.homeEnvironmentOverlay = null
    }

    fun enterAppAndLoadInitialLive(
        origin: String,
        warmVodAndSeries: Boolean = false,
        skipInitialLiveLoad: Boolean = false,
    ) {
        // A second call while an entry runs returns at once. The flag is cleared in the finally
        // block and by cancelStartupProfileEnterLoading.
        if (uiState.profileEnterInFlight) return
        uiState.profileEnterInFlight = true
        AppLongRunningActionScope.scope.launch {
            try {
                // The suppress flag is one-shot: it is read and reset before anything else, so it
                // affects only this entry.
                val shouldShowEnterLoadingOverlay = !uiState.suppressNextEnterLoadingOverlay
                uiState.suppressNextEnterLoadingOverlay = false
                // Home preparation runs only on the startup screen, with the overlay not
                // suppressed and the cache incomplete. It finishes before the startup screen is
                // hidden below.
                if (uiState.showStartup && shouldShowEnterLoadingOverlay && !hasCompleteCachedHomeEnvironment()) {
                    prepareHomeEnvironmentIfNeeded(origin)
                } else {
                    uiState.homeEnvironmentOverlay = null
                }
                uiState.showStartup = false
                homeRestoreFocusKey = null
                uiState.homeTopResetNonce++
                val startSection = startPageSection()
                go(startSection)
                // paneDepth is set after go, so the value applies to the section just opened.
                paneDepth = 1
                uiState.profileEntryNonce++
                profileRestoreActions.releaseProfileDataBackupAfterHomeReady("enter_home:$origin")
                // The effect is tagged with the origin plus the active playlist and profile. It
                // begins by waiting for the cold-start non-critical delay.
                runNonCriticalUiEffect(
                    context,
                    "iptv_enter_app_$origin",
                    playlistId = activePlaylistId,
                    userId = activeUserProfileId,
                ) {
                    awaitColdStartNonCriticalDelay(false, "Préparation en cours")
                    // Skipping the live load counts as success so the VOD and series warm-up can
                    // still run.
                    // A section other than home or TV (start page or entered meanwhile) loads its own list: the live one would replace it.
                    val liveLoaded = if (skipInitialLiveLoad || (sectionState.value != Section.HOME && sectionState.value != Section.TV)) {
                        true
                    } else {
                        try {
                            // loading is set, then it suspends 16 ms before the load starts. Each
                            // exit path below resets loading to false.
                            loading = true
                            delay(16L)
                            val result = loadXtreamSafely(ContentType.LIVE, origin)
                            loading = false
                            result
                        } catch (e: CancellationException) {
                            loading = false
                            throw e
                        } catch (_: Throwable) {
                            loading = false
                            false
                        }
                    }
                    if (warmVodAndSeries && liveLoaded) {
                        withContext(Dispatchers.IO) {
                            // Each category load has its own runCatching, so a VOD failure does
                            // not stop the series load, and neither failure is reported.
                            runCatching { xtreamRepo.loadCategories(ContentType.VOD) }
                            runCatching { xtreamRepo.loadCategories(ContentType.SERIES) }
                        }
                    }
                }
            } finally {
                uiState.profileEnterInFlight = false
            }
        }
    }

    suspend fun enterAppWithoutSync() {
        // Without an account there is nothing to sync or enter, so the pending entry is cancelled
        // and a message is shown.
        val api = xtreamConnection.buildApiOrNull()
        if (api == null) {
            cancelStartupProfileEnterLoading()
            uiState.toast = accountSyncActions.missingAccountMessage()
            return
        }
        val hasCachedStartup = hasCachedStartupCatalog(activePlaylistId)
        // On the startup screen with no cached catalogue, a full login and sync runs instead of
        // entering the app.
        if (uiState.showStartup && !hasCachedStartup) {
            val pid = activePlaylistId.orEmpty()
            if (pid.isBlank()) {
                cancelStartupProfileEnterLoading()
                uiState.toast = "Aucun abonnement actif."
                return
            }
            // The sync runs in the class scope, and the function returns right after launching it,
            // so the caller is not suspended across the sync.
            scope.launch {
                val repo = XtreamRepository(context, pid)
                val startupSync = runFullLoginAndSyncSafely(
                    api = api,
                    repo = repo,
                    playlistId = pid,
                    origin = "profile_enter_bootstrap",
                )
                if (!startupSync.isFullSuccess) {
                    // The error shown is the first non-null of the fatal, VOD and series errors,
                    // else a fixed message.
                    xtreamError =
                        startupSync.fatalError ?: startupSync.vodError
                            ?: startupSync.seriesError
                            ?: "Le catalogue complet n'a pas pu etre valide."
                    cancelStartupProfileEnterLoading()
                    uiState.toast = xtreamError.orEmpty()
                    syncOverlay = null
                    return@launch
                }
                // After a full sync the app is not entered. The sync is marked done, TMDB data is
                // refreshed with force, overlays are cleared, and the toast asks the user to pick
                // a profile.
                profileConfigActions.markStartupSyncCompleted(pid)
                refreshTmdbPreviewDataIfNeeded(force = true)
                uiState.homeEnvironmentOverlay = null
                syncOverlay = null
                uiState.suppressNextEnterLoadingOverlay = false
                cancelStartupProfileEnterLoading()
                uiState.toast = "Liste de lecture chargée. Choisissez maintenant votre profil."
            }
            return
        }
        // Clearing the suppress flag lets enterAppAndLoadInitialLive decide about the loading
        // overlay and home preparation.
        uiState.suppressNextEnterLoadingOverlay = false
        enterAppAndLoadInitialLive(
            origin = "enter_without_sync",
            warmVodAndSeries = true,
        )
    }

    fun enterAppWithoutSyncDeferred(origin: String, pendingLiveId: Int? = null) {
        // A null id leaves any pending live stream id already set unchanged.
        if (pendingLiveId != null) pendingLiveStreamId = pendingLiveId
        scope.launch {
            // It always waits startupEnterDelayMs, and also the cold-start delay while the startup
            // screen is still shown, before entering.
            delay(startupEnterDelayMs)
            if (uiState.showStartup) {
                awaitColdStartNonCriticalDelay(false, "Préparation en cours")
            }
            enterAppWithoutSync()
        }
    }
}
