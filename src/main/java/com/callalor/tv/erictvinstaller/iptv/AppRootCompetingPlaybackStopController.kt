package com.callalor.tv.erictvinstaller.iptv

/** Arrête les lectures concurrentes (radio de fond, direct partagé) avant le lancement d'une vidéo. */
internal class AppRootCompetingPlaybackStopController(private val runtimeState: AppRootRuntimeStateBundle) {
    fun requestStopAllCompetingPlaybackForVideo() = stopCompetingPlaybackSessions(runtimeState)
}

/** Arrête la radio de fond et la session du direct partagé, s'il y en a une. */
internal fun stopAllCompetingPlaybackSessionsNow(radioSession: VlcPlaybackSession, sharedLiveSession: VlcPlaybackSession?) {
    runCatching { radioSession.stop() }
    runCatching { sharedLiveSession?.stop() }
}
