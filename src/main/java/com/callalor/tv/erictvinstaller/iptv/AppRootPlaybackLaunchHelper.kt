package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.SystemClock

internal fun appRootLaunchPlayback(
    context: Context,
    origin: String,
    item: PlayingItem,
    skipDoubleConnectionCheck: Boolean,
    checkAndPromptIfWouldCreateDouble: (onProceed: () -> Unit) -> Boolean,
    relaunchForDoubleConnectionApproval: () -> Unit,
    competingPlaybackStops: AppRootCompetingPlaybackStopController,
    prepareForPlaybackLaunch: (String) -> Unit,
    onPlayingChange: (PlayingItem) -> Unit
): AppRootPlaybackLaunchResult {
    // Returns before any check or side effect, so nothing is stopped or changed while waiting.
    if (isReplayToLiveVlcSurfaceTransitionBlockingPlaybackLaunch()) return AppRootPlaybackLaunchResult.WAITING_FOR_SURFACE

    val bloque = !item.playbackBlockMessage.isNullOrBlank()
    val contenuGratuit = item.contentType == "TRAILER"
    // Blocked items, trailers and approved relaunches skip the double-connection check.
    if (!bloque && !skipDoubleConnectionCheck && !contenuGratuit) {
        // True means a prompt is open; approving it calls relaunchForDoubleConnectionApproval
        // instead of continuing here.
        if (checkAndPromptIfWouldCreateDouble(relaunchForDoubleConnectionApproval)) {
            return AppRootPlaybackLaunchResult.WAITING_FOR_APPROVAL
        }
    }

    // Radio keeps competing playback; every other type stops it, even when blocked.
    if (item.contentType != "RADIO") competingPlaybackStops.requestStopAllCompetingPlaybackForVideo()
    // Mode priorité lecture pour les contenus non live (REPLAY/TIMESHIFT/EPISODE/TRAILER/VOD).
    // Pas en mode bloqué.
    val flux = item.contentType
    if (!bloque && (flux == "REPLAY" || flux == "TIMESHIFT" || flux == "EPISODE" || flux == "TRAILER" || flux == "VOD")) {
        PlaybackPriorityMode.activate("launchPlayback:${flux ?: ""}")
        // Annule tout téléchargement EPG en cours.
        runCatching { XmlTvEpgStore.cancelCurrentDownloadIfAny("playback_starting:${flux ?: ""}") }
    }
    // Lecture VOD/épisode UHD sur AFTMM : vide les caches mémoire du Home. Pas en mode bloqué.
    if (!bloque && isAftmmUhdVodOrEpisodePlayback(item)) {
        runCatching { HomeEngine.clearMemoryCaches() }
    }
    prepareForPlaybackLaunch(origin)
    if (item.contentType == "REPLAY" || item.contentType == "TIMESHIFT") {
        // Uses the monotonic clock, so wall-clock changes don't skew catch-up timing.
        CatchupLaunchClock.noteLaunch(SystemClock.elapsedRealtime())
    }
    onPlayingChange(item)
    return AppRootPlaybackLaunchResult.STARTED
}

/** Film ou épisode UHD lu sur un Fire TV AFTMM (mémoire juste pour l'UHD). */
internal fun isAftmmUhdVodOrEpisodePlayback(item: PlayingItem): Boolean =
    android.os.Build.MODEL.equals("AFTMM", ignoreCase = true) &&
        (item.contentType == "VOD" || item.contentType == "EPISODE") &&
        listOf(item.title, item.url, item.playbackQualityHint).any(::looksLikeUhd4kText)
