package com.callalor.tv.erictvinstaller.iptv

/** Effet sans action, relancé quand les indicateurs de lecture changent. */
internal suspend fun trailerPlaybackPlaceholder(isTrailerPlayback: Boolean, isResumeDebugPlayback: Boolean) {
}
