/*
 * Passes the radio background session and the shared live session's current value to the stop-all
 * helper.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun stopCompetingPlaybackSessions(runtimeState: AppRootRuntimeStateBundle) {
    stopAllCompetingPlaybackSessionsNow(
        runtimeState.radioBackgroundSession,
        runtimeState.sharedLiveSessionState.value
    )
}
