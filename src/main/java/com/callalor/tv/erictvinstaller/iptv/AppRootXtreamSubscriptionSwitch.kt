/*
 * Switches the active Xtream playlist or re-syncs the current one, and reports the outcome as a
 * user-facing message instead of throwing. The host's Compose states are wrapped in private
 * properties, so every write here updates the host UI. A full download runs when no startup
 * catalog is cached or when it is forced. Otherwise the cached catalog is only reactivated and its
 * sync timestamps are republished. In both paths the in-flight flag and the overlays are set
 * before the work starts and are reset in `finally`, unless a post-login restore check needs the
 * overlay to stay visible.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Changement d'abonnement / re-synchronisation de l'abonnement actif.
 * Les États Compose sont lus/écrits via leurs .value, les fonctions de l'hôte
 * sont injectées comme lambdas nommées.
 */
internal class AppRootXtreamSubscriptionSwitch(
    private val context: Context,
    private val playlistsState: MutableState<List<XtreamPlaylist>>,
    private val activePlaylistIdState: MutableState<String>,
    private val hasCachedStartupCatalog: suspend (String) -> Boolean,
    private val subscriptionChangeInFlightState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val loadingProgressState: MutableState<Float?>,
    private val syncOverlayState: MutableState<Pair<String, Float>?>,
    private val subscriptionLoadOverlayState: MutableState<Pair<String, Float>?>,
    private val uiState: AppRootUiState,
    private val selectPlaylist: (String, Boolean) -> Unit,
    private val reloadConfigSnapshot: () -> Unit,
    private val readPlaylistScopedSyncMs: (String) -> Long,
    private val markStartupSyncCompleted: (String) -> Unit,
    private val setSuppressNextEnterLoadingOverlay: (Boolean) -> Unit,
    private val syncActivePlaylistData: suspend (XtreamPlaylist) -> String?,
    private val setLiveUiSyncMs: (Long) -> Unit,
    private val setVodUiSyncMs: (Long) -> Unit,
    private val setSeriesUiSyncMs: (Long) -> Unit,
    private val setXmltvUiSyncMs: (Long) -> Unit,
) {
    /**
     * Each property below only forwards to its MutableState, so reading or assigning it acts on
     * the shared Compose state held by the host.
     */
    private var subscriptionChangeInFlight: Boolean
        get() = subscriptionChangeInFlightState.value
        set(value) { subscriptionChangeInFlightState.value = value }
    private var loading: Boolean
        get() = loadingState.value
        set(value) { loadingState.value = value }
    private var loadingProgress: Float?
        get() = loadingProgressState.value
        set(value) { loadingProgressState.value = value }
    private var syncOverlay: Pair<String, Float>?
        get() = syncOverlayState.value
        set(value) { syncOverlayState.value = value }
    private var subscriptionLoadOverlay: Pair<String, Float>?
        get() = subscriptionLoadOverlayState.value
        set(value) { subscriptionLoadOverlayState.value = value }

    /**
     * Relance la synchronisation d'arrière-plan différée après la connexion.
     * Retourne true si une restauration post-connexion doit être vérifiée
     * (l'overlay de chargement est alors conservé).
     */
    private fun resumeDeferredBackgroundSync(targetPlaylistId: String): Boolean {
        // The gate flag is cleared before anything is rescheduled, so only the first call after a
        // deferral does any work and later calls return false.
        if (!PostLoginPickGate.deferBackgroundSync) {
            return false
        }
        PostLoginPickGate.deferBackgroundSync = false
        // Both calls are wrapped in runCatching, so a scheduling failure cannot turn a successful
        // subscription change into an error.
        runCatching { IptvMainActivity.rescheduleBackgroundSyncAfterAccountChange(context) }
        runCatching { XtreamRepository(context, targetPlaylistId).schedulePeriodicXmltvRefresh() }
        // Incrementing the tick tells the host to run the restore check for this playlist, and
        // returning true keeps the loading overlay visible after `finally`.
        if (PostLoginPickGate.pendingRestoreSummary != null) {
            PostLoginPickGate.pickedPlaylistId = targetPlaylistId
            uiState.postLoginRestoreCheckTick = uiState.postLoginRestoreCheckTick + 1
            return true
        }
        return false
    }

    /**
     * Cancellation is the only exception rethrown; every other outcome is returned as a message.
     * An unknown id returns before any state is touched.
     */
    suspend fun applyProfileSubscriptionChangeReliable(playlistId: String, forceDownload: Boolean = false): String {
        val failureMessage = "Le changement d'abonnement a échoué."
        val target = playlistsState.value.firstOrNull { it.id == playlistId } ?: return "Abonnement introuvable."
        // This is captured before selectPlaylist changes the active id, so it still compares
        // against the playlist that was active before the switch.
        val wasDifferentPlaylist = activePlaylistIdState.value != target.id
        val hasCached = hasCachedStartupCatalog(target.id)
        /**
         * Sans catalogue en cache, ou si `forceDownload` est demandé,
         * les catalogues distants sont redescendus.
         */
        val shouldFullSync = forceDownload || !hasCached
        var keepLoadingOverlay = false
        // The in-flight flag is raised and the competing overlays are cleared before `try`, so
        // that only the subscription overlay shows and `finally` always lowers the flag again.
        subscriptionChangeInFlight = true
        loading = false
        loadingProgress = null
        syncOverlay = null
        uiState.startupDelayOverlay = null
        return try {
            if (shouldFullSync) {
                // Each overlay value pairs a label with a progress fraction. This path starts at
                // 0.04 and moves to 0.94 once the sync has finished.
                subscriptionLoadOverlay = "Mise à jour de l'abonnement..." to 0.04f
                selectPlaylist(target.id, true)
                reloadConfigSnapshot()
                val err = syncActivePlaylistData(target)
                // A sync error returns early, but the new playlist stays selected; `finally` still
                // clears the overlay and the in-flight flag.
                if (err != null) {
                    return "Abonnement activé, mais $err"
                }
                subscriptionLoadOverlay = "Abonnement chargé. Finalisation..." to 0.94f
                // The timestamps are read after the sync, so the UI shows the times that this
                // download just recorded.
                setLiveUiSyncMs(readPlaylistScopedSyncMs("live_last_sync_ms"))
                setVodUiSyncMs(readPlaylistScopedSyncMs("vod_last_sync_ms"))
                setSeriesUiSyncMs(readPlaylistScopedSyncMs("series_last_sync_ms"))
                setXmltvUiSyncMs(readPlaylistScopedSyncMs("xmltv_last_sync_ms"))
                markStartupSyncCompleted(target.id)
                setSuppressNextEnterLoadingOverlay(false)
                keepLoadingOverlay = resumeDeferredBackgroundSync(target.id)
                /**
                 * L'écran de progression reste affiché un moment
                 * avant de rendre la main.
                 */
                delay(2200)
                return if (wasDifferentPlaylist) "Abonnement activé avec succès." else "Abonnement mis à jour avec succès."
            }

            subscriptionLoadOverlay = "Activation de l'abonnement..." to 0.08f
            selectPlaylist(target.id, true)
            reloadConfigSnapshot()
            // Here the call is not inside runCatching, so a failure reaches the generic catch and
            // its message is returned.
            XtreamRepository(context, target.id).schedulePeriodicXmltvRefresh()
            setLiveUiSyncMs(readPlaylistScopedSyncMs("live_last_sync_ms"))
            setVodUiSyncMs(readPlaylistScopedSyncMs("vod_last_sync_ms"))
            setSeriesUiSyncMs(readPlaylistScopedSyncMs("series_last_sync_ms"))
            setXmltvUiSyncMs(readPlaylistScopedSyncMs("xmltv_last_sync_ms"))
            markStartupSyncCompleted(target.id)
            setSuppressNextEnterLoadingOverlay(false)
            keepLoadingOverlay = resumeDeferredBackgroundSync(target.id)
            subscriptionLoadOverlay = "Abonnement prêt." to 0.94f
            // The short pause keeps the 0.94 "ready" state visible before the overlay is cleared.
            delay(250)
            return if (wasDifferentPlaylist) "Abonnement activé avec succès." else "Abonnement déjà chargé."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            reloadConfigSnapshot()
            // The message is trimmed; when it is null or blank, the generic failure text is
            // returned instead.
            return e.message?.trim()?.takeIf { it.isNotBlank() } ?: failureMessage
        } finally {
            // `finally` also runs on the early returns above, so every exit path resets the
            // loading state.
            loading = false
            loadingProgress = null
            if (!keepLoadingOverlay) {
                subscriptionLoadOverlay = null
            }
            subscriptionChangeInFlight = false
        }
    }
}
