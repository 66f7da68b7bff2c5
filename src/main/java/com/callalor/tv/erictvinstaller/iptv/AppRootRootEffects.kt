/*
 * Runs the root's side effects, each a LaunchedEffect that restarts when its keys change. Three of
 * them consume start requests that other code parks in playback state (a replay page, a live
 * channel, a radio); three start background work tied to the playlist, the DAO or the profile. A
 * pending id is cleared only when the current section is the one that effect expects, so a request
 * that does not open a stream stays pending and is retried whenever the section changes. The
 * values read at the top are snapshots of this composition; only the effect keys decide when work
 * restarts.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Effets de la racine une fois le choix de profil passé : reprise d'une page replay ou d'une page
 * de démarrage (direct, radio) en attente, rafraîchissement TMDB en arrière-plan, analyse des âges
 * conseillés et préchauffage de l'accueil.
 */
@Composable
internal fun AppRootRootEffects(state: AppRootRenderLayerHostState, tmdbRefreshActions: AppRootTmdbRefreshActions) {
    val base = state.baseState
    val playback = state.playbackDetailsState
    val section = state.navigationState.sectionState.value
    val profileId = base.activeUserProfileIdState.value
    val playlistId = base.activePlaylistIdState.value
    val pendingReplayId = playback.pendingReplayStreamIdState.value
    val pendingLiveId = playback.pendingStartPageLiveStreamIdState.value
    val pendingRadioId = playback.pendingStartPageRadioStreamIdState.value

    LaunchedEffect(section, pendingReplayId) {
        val streamId = pendingReplayId ?: return@LaunchedEffect
        val stream = appRootPendingReplayPageEffect(
            section, base.prefs, profileId, playlistId, state.catalogActions::streamEntityToXtream, state.catalogDao, streamId
        )
        // The id is cleared only on TV, and the replay page opens whenever the helper returns a
        // stream.
        if (section == Section.TV) playback.pendingReplayStreamIdState.value = null
        stream?.let(state.replayActions::openTvReplayPage)
    }
    LaunchedEffect(section, pendingLiveId) {
        val streamId = pendingLiveId ?: return@LaunchedEffect
        val stream = appRootPendingStartPageLiveEffect(
            section, state.xtreamConnection::buildApiOrNull, base.prefs, profileId, playlistId,
            state.catalogActions::streamEntityToXtream, state.catalogDao, streamId
        )
        if (section == Section.HOME) playback.pendingStartPageLiveStreamIdState.value = null
        if (stream != null) {
            // Switches to TV first, so the fullscreen zap happens in the TV section.
            state.go(Section.TV, false)
            state.liveActions.zapFullscreenToChannel(stream)
        }
    }
    LaunchedEffect(section, pendingRadioId) {
        val streamId = pendingRadioId ?: return@LaunchedEffect
        val found = appRootPendingStartPageRadioEffect(
            section, state.xtreamConnection::buildApiOrNull, base.prefs, profileId, playlistId, state.scope,
            state.catalogActions::streamEntityToXtream, state.catalogDao, streamId
        )
        if (section == Section.HOME) playback.pendingStartPageRadioStreamIdState.value = null
        // found pairs the stream with the API that builds its URL. Null means there is nothing to
        // start, and the id may already have been cleared above.
        val (stream, api) = found ?: return@LaunchedEffect
        state.radioPlaybackActions.startRadioBackground(
            RadioNowPlaying(stream.id, stream.name, api.buildLiveUrl(stream.id, stream.containerExtension), stream.icon, stream.epgChannelId, stream.categoryId)
        )
    }
    // Keyed on playlistId only, so the loading flag and the API key are read as they are when the
    // playlist changes, not afterwards.
    LaunchedEffect(playlistId) {
        refreshTmdbPreviewInBackground(
            state.catalogUiState.loadingState.value, state.suspendNonCriticalPlaybackWork, base.tmdbApiKey.trim(), base.prefs,
            state.context, base.serverState.remoteManaged, tmdbRefreshActions::refreshTmdbPreviewDataIfNeeded
        )
    }
    // Restarts only when the DAO instance changes, using the API key held at that moment.
    LaunchedEffect(state.catalogDao) { runAgeRatingScan(state.catalogDao, base.tmdbApiKey) }
    // Reruns the home warm-up for each new profile or playlist combination.
    LaunchedEffect(profileId, playlistId) {
        appRootHomeSlowWarmup(
            playback.playingState, base.serverState.playlistName, playlistId, base.prefs, profileId,
            state.homeWarmupFavorites, state.homeWarmupPlaybacks, state.catalogDao, base.appLaunchElapsedRealtimeMs
        )
    }
}
