/*
 * Retries the Xtream startup bootstrap for the active subscription. It clears the cached
 * connection and any shown error, then runs a long task that checks the connection settings exist.
 * When no known playlist is active, it validates the login and creates one. It then runs a full
 * login and catalogue sync for that playlist. Any failure ends the task early, reporting through
 * the error state, a toast or cleared overlays; a success either shows a toast or marks startup
 * done, forces a TMDB refresh and enters the app.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own; results reach the UI only through the injected states and action
 * objects.
 */
internal class AppRootXtreamStartupRetry(
    private val context: Context,
    private val launchLongRunning: (suspend () -> Unit) -> Unit,
    private val invalidateConnectionCache: () -> Unit,
    private val savePrefs: () -> Unit,
    private val xtreamConnection: AppRootXtreamConnection,
    private val activePlaylistIdState: MutableState<String>,
    private val playlistsState: MutableState<List<XtreamPlaylist>>,
    private val serverState: AppRootServerState,
    private val uiState: AppRootUiState,
    private val xtreamErrorState: MutableState<String?>,
    private val syncOverlayState: MutableState<Pair<String, Float>?>,
    private val subscriptionLoadOverlayState: MutableState<Pair<String, Float>?>,
    private val accountSyncActions: AppRootAccountSyncActions,
    private val settingsPersistenceActions: AppRootSettingsPersistenceActions,
    private val startupSyncActions: AppRootXtreamStartupSync,
    private val profileConfigActions: AppRootProfileConfigActions,
    private val tmdbRefreshActions: AppRootTmdbRefreshActions,
    private val enterAppActions: State<AppRootEnterAppActions>
) {
    /**
     * enterOnSuccess picks both the sync origin label and whether success enters the app; with
     * false, success ends with a toast only.
     */
    fun retryCurrentStartupBootstrap(enterOnSuccess: Boolean) {
        // Runs before the task launches, so a stale error disappears at once rather than after the
        // background work starts.
        invalidateConnectionCache()
        xtreamErrorState.value = null
        launchLongRunning {
            var targetPlaylistId = activePlaylistIdState.value
            // A blank id or one missing from the loaded playlists counts as absent, which routes
            // the task through login validation below.
            val activePlaylistExists = targetPlaylistId.isNotBlank() && playlistsState.value.any { it.id == targetPlaylistId }
            if (activePlaylistExists) {
                savePrefs()
            }

            // Null means the saved settings cannot form an API; the toast then depends on whether
            // the server is remotely managed.
            val apiForToast = xtreamConnection.buildApiOrNull()
            if (apiForToast == null) {
                uiState.toast = if (serverState.remoteManaged) accountSyncActions.missingAccountMessage() else "Abonnement incomplet : renseigne serveur, identifiant et mot de passe."
                return@launchLongRunning
            }

            // No known playlist yet: validate the login and create one from the manual settings
            if (!activePlaylistExists) {
                syncOverlayState.value = "Vérification de l'abonnement..." to 0.08f
                val login = withContext(Dispatchers.IO) { apiForToast.loginCheckResult() }
                // Whitespace-only error text is treated as no error.
                val loginError = login.error?.trim()?.takeIf { it.isNotBlank() }
                if (loginError != null) {
                    syncOverlayState.value = null
                    xtreamErrorState.value = loginError
                    uiState.toast = loginError
                    return@launchLongRunning
                }
                // A null or blank id from playlist creation counts as failure.
                targetPlaylistId = settingsPersistenceActions.createValidatedManualPlaylist(login.expiresAtMs).orEmpty()
                if (targetPlaylistId.isBlank()) {
                    syncOverlayState.value = null
                    uiState.toast = "Impossible de valider l'abonnement."
                    return@launchLongRunning
                }
            }
            if (targetPlaylistId.isBlank()) {
                uiState.toast = "Aucun abonnement actif."
                return@launchLongRunning
            }

            val repo = XtreamRepository(context, targetPlaylistId)
            val trigger = if (enterOnSuccess) "save_sync" else "startup_retry"
            // For example, enterOnSuccess true gives origin "save_sync", false gives
            // "startup_retry".
            val sync = startupSyncActions.runFullLoginAndSyncSafely(api = apiForToast, repo = repo, playlistId = targetPlaylistId, origin = trigger)
            if (!sync.isFullSuccess) {
                // Picks the first present error in order: fatal, then VOD, then series, falling
                // back to a generic message.
                val error = sync.fatalError ?: sync.vodError ?: sync.seriesError ?: "Le catalogue complet n'a pas pu etre valide."
                xtreamErrorState.value = error
                uiState.toast = error
                syncOverlayState.value = null
                subscriptionLoadOverlayState.value = null
                return@launchLongRunning
            }
            xtreamErrorState.value = null
            syncOverlayState.value = null
            subscriptionLoadOverlayState.value = null
            if (!enterOnSuccess) {
                uiState.toast = "Connexion retablie."
                return@launchLongRunning
            }
            // Marks the playlist's startup sync done before refreshing TMDB data and entering the
            // app.
            profileConfigActions.markStartupSyncCompleted(targetPlaylistId)
            tmdbRefreshActions.refreshTmdbPreviewDataIfNeeded(force = true)
            // The actions of the playlist entered, not of the one active when the retry began.
            enterAppActions.value.enterAppAndLoadInitialLive(origin = trigger)
        }
    }

    /**
     * Same retry path, but a full sync success enters the app.
     */
    fun saveSyncAndEnterApp() {
        retryCurrentStartupBootstrap(enterOnSuccess = true)
    }
}
