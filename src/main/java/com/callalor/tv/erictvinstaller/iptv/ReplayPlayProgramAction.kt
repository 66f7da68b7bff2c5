/*
 * Starts playback of a catch-up programme after recording it as the last replay shortcut, both in
 * prefs and in the shared state.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class ReplayPlayProgramAction(
    private val channel: XtreamStream,
    private val program: XtreamCatchupProgram,
    private val prefs: SharedPreferences,
    private val onPlay: (XtreamCatchupProgram) -> Unit,
    private val lastReplayShortcut: MutableState<ReplayShortcutState?>
) : () -> Unit {
    override fun invoke() {
        // Combines the channel's id, name and icon with the programme's title, description and
        // start and end times, so the shortcut carries both channel and programme details.
        val nextShortcut = ReplayShortcutState(
            channelId = channel.id,
            channelName = channel.name,
            channelLogoUrl = channel.icon,
            title = program.title,
            description = program.description,
            startMs = program.startMs,
            endMs = program.endMs
        )
        // The shortcut is persisted first, then published to the state, and only after that is
        // onPlay called.
        writeLastReplayShortcut(prefs, nextShortcut)
        lastReplayShortcut.value = nextShortcut
        onPlay(program)
    }
}
