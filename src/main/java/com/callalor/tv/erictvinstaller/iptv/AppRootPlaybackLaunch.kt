package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.remote.PlayingStateStore

/**
 * Lance [item] depuis l'écran principal par [appRootLaunchPlayback] : la garde des doubles
 * connexions (verdict de présence du serveur, à défaut le compteur du fournisseur) ouvre la fenêtre
 * de double connexion s'il le faut ; approuvée, la lecture repart sans nouvelle garde. L'écran du
 * lecteur s'ouvre ([AppRootPlaybackDetailsStateBundle.playingState]).
 */
internal fun AppRootRenderLayerHostState.launchPlayback(origin: String, item: PlayingItem, skipDoubleConnectionCheck: Boolean = false) {
    val runtime = runtimeState
    val prep = AppRootPlaybackPrepActions(
        context, hoveredEpgCache, epgNowNextCache, runtime.vodInfoCache, categoryPreviewCache,
        runtime.hoverDebounceJobState, runtime.categoryDebounceJobState, runtime.posterDetailJobState,
        runtime.posterArtworkJobState, runtime.posterArtworkPrefetchJobState,
        runtime.hoveredEpgState, runtime.hoveredEpgTitleState,
        playbackDetailsState.activePlaybackMemoryProfileState
    )
    appRootLaunchPlayback(
        context = context,
        origin = origin,
        item = item.withUhdCompatibilityGuard(),
        skipDoubleConnectionCheck = skipDoubleConnectionCheck,
        checkAndPromptIfWouldCreateDouble = { onProceed ->
            PlayingStateStore.freshVerdictOrNull()?.let { playbackLaunchActions.promptFromVerdict(it, onProceed) }
                ?: playbackLaunchActions.promptFromProviderCounter(onProceed)
        },
        relaunchForDoubleConnectionApproval = { launchPlayback(origin, item, true) },
        competingPlaybackStops = AppRootCompetingPlaybackStopController(runtime),
        prepareForPlaybackLaunch = { prep.prepareForPlaybackLaunch(it) },
        onPlayingChange = {
            CatchupSessionRegistry.prepareBeforePlayingChange(playbackDetailsState.playingState.value, it)
            playbackDetailsState.playingState.value = it
        }
    )
}

/** L'élément lu d'une chaîne de la liste TV (adresse directe du portail). */
internal fun livePlayingItem(api: XtreamApi, stream: XtreamStream): PlayingItem =
    PlayingItem(
        title = stream.name,
        url = api.buildLiveUrl(stream.id, stream.containerExtension),
        epg = emptyList(),
        contentType = "LIVE",
        contentId = stream.id,
        posterUrl = stream.icon,
        sources = runCatching { api.buildLiveSources(stream.id, stream.containerExtension, forCast = false) }.getOrElse { emptyList() }
    )
