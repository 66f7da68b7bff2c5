/*
 * Closed set of shortcut outcomes: live playback carries an id plus a reason string, while radio,
 * VOD and series carry only their id.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Actions a main menu shortcut can trigger.
 */
internal sealed class MainMenuShortcutAction {
    data class PlayLive(val liveId: Int, val reason: String) : MainMenuShortcutAction()
    data class PlayRadio(val radioId: Int) : MainMenuShortcutAction()
    data class OpenVod(val vodId: Int) : MainMenuShortcutAction()
    data class OpenSeries(val seriesId: Int) : MainMenuShortcutAction()
}
