/*
 * Gates a TMDB preview refresh: it does nothing below STARTED, while non-critical playback work is
 * suspended, or at startup on a low-RAM Fire TV that fails hasEnoughMemoryForTmdb. Without remote
 * management and with no usable Xtream credentials, it clears loading and reports a sign-in error
 * instead; otherwise it runs the supplied refresh callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal suspend fun runTmdbPreviewRefresh(
    context: Context,
    activePlaylistId: String,
    activeUserProfileId: String,
    tmdbLifecycleOwner: LifecycleOwner,
    suspendNonCriticalPlaybackWork: Boolean,
    showStartup: Boolean,
    remoteManaged: Boolean,
    prefs: SharedPreferences,
    onTmdbLoadingChange: (Boolean) -> Unit,
    onTmdbErrorChange: (String?) -> Unit,
    tmdbMovies: List<TmdbClient.TmdbMovie>,
    tmdbSeries: List<TmdbClient.TmdbShow>,
    refreshTmdbPreviewDataIfNeeded: suspend (Boolean) -> Unit,
) {
    runNonCriticalUiEffect(
        context,
        "tmdb_preview_refresh",
        activePlaylistId,
        activeUserProfileId,
    ) {
        if (!tmdbLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@runNonCriticalUiEffect
        if (suspendNonCriticalPlaybackWork) return@runNonCriticalUiEffect
        
        if (showStartup && DeviceProfile.isLowRamFireTv()) {
            val enoughForTmdb = hasEnoughMemoryForTmdb(context, 250L)
            if (!enoughForTmdb) return@runNonCriticalUiEffect
        }
        
        if (!remoteManaged) {
            val slots = XtreamPlaylists.load(prefs)
            // A slot is unusable if its server, username or password is blank, so the error
            // appears only when no slot is fully filled, including when there are no slots at all.
            if (slots.isEmpty() || slots.all {
                it.server.isBlank() || it.username.isBlank() || it.password.isBlank()
            }) {
                onTmdbLoadingChange(false)
                onTmdbErrorChange(
                    "Première connexion : appuyez sur « Connexion compte » " +
                        "et saisissez votre e-mail et votre mot de passe.",
                )
                return@runNonCriticalUiEffect
            }
        }
        
        // Both lists must be non-empty to count as cached: 20 movies and 0 series gives false, so
        // at startup the callback receives true.
        val hasPreviewCache = tmdbMovies.isNotEmpty() && tmdbSeries.isNotEmpty()
        refreshTmdbPreviewDataIfNeeded(showStartup && !hasPreviewCache)
    }
}
