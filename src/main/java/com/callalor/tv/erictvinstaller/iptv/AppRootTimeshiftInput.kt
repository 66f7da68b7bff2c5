/*
 * Routes one root-level key event while timeshift content is playing, and returns true when the
 * event is consumed. With the mini timeshift shown, Left, Right and Back change the pane depth and
 * focus, or switch to replay or full screen, through the callbacks. In full screen, a fixed set of
 * navigation, media, digit and remote keys goes to the parent callback unless the player overlay
 * blocks parent keys. Focus requests run in a coroutine after onSetPaneDepth.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Traitement des touches au **niveau racine** pour le timeshift
 * (mini-timeshift, replay, relais vers le parent).
 *
 * **Ordre d’évaluation** (en pratique, un seul bloc déclenche un `return` significatif) :
 * 1. Mini-timeshift : navigation dans la UI mini (`DPAD_LEFT/RIGHT/BACK`).
 * 2. Timeshift plein écran (non réduit) : relais des touches média / OK / chiffres vers le
 *    « parent » via [onRouteTimeshiftParentKey].
 */
fun handleRootTimeshiftInput(
    event: KeyEvent,
    playingContentType: String?,
    timeshiftMinimized: Boolean,
    paneDepth: Int,
    section: Section,
    scope: CoroutineScope,
    groupFocusRequester: FocusRequester,
    menuFocusRequester: FocusRequester,
    timeshiftPlayerOverlayBlocksParentKeys: Boolean,
    onSetPaneDepth: (Int) -> Unit,
    onGoTv: () -> Unit,
    onOpenReplayFromMiniTimeshift: () -> Unit,
    onRestoreTimeshiftMiniToFullscreen: () -> Unit,
    onRouteTimeshiftParentKey: (Key, KeyEventType, Int) -> Unit,
): Boolean {
    // In this block actions fire on KeyUp. The matching KeyDown still returns true, so the whole
    // press is consumed without acting on the down stroke.
    if (playingContentType == "TIMESHIFT" && timeshiftMinimized) {
        when (event.key) {
            Key.DirectionLeft -> {
                if (section == Section.TV && paneDepth == 1) {
                    if (event.type == KeyEventType.KeyUp) {
                        // Revenir au panneau MENU (sans entrer dans les contenus de la liste).
                        onSetPaneDepth(2)
                        // The 60 ms delay gives the pane-depth change time to apply before focus
                        // is requested. runCatching drops the exception requestFocus throws when
                        // the requester is not attached.
                        scope.launch {
                            delay(60)
                            runCatching { menuFocusRequester.requestFocus() }
                        }
                    }
                    return true
                }
                // From any other section, onGoTv switches to TV first. Depth 0 then steps to 1 and
                // focuses the group, and depth 1 steps to 2 and focuses the menu. Any other depth
                // only changes the section, but Left is still consumed.
                if (event.type == KeyEventType.KeyUp) {
                    if (section != Section.TV) onGoTv()
                    when (paneDepth) {
                        0 -> {
                            onSetPaneDepth(1)
                            scope.launch {
                                delay(60)
                                runCatching { groupFocusRequester.requestFocus() }
                            }
                        }
                        1 -> {
                            onSetPaneDepth(2)
                            scope.launch {
                                delay(60)
                                runCatching { menuFocusRequester.requestFocus() }
                            }
                        }
                    }
                }
                return true
            }
            Key.DirectionRight -> {
                // Right acts only at TV depth 0. Anywhere else it is not returned here, and since
                // the full-screen block needs a non-minimized player, it ends at return false.
                if (section == Section.TV && paneDepth == 0) {
                    if (event.type == KeyEventType.KeyUp) onOpenReplayFromMiniTimeshift()
                    return true
                }
            }
            Key.Back -> {
                if (section == Section.TV && paneDepth == 1) {
                    if (event.type == KeyEventType.KeyUp) {
                        // Revenir au panneau MENU (sans entrer dans les contenus de la liste).
                        onSetPaneDepth(2)
                        scope.launch {
                            delay(60)
                            runCatching { menuFocusRequester.requestFocus() }
                        }
                    }
                    return true
                }
                // Back at TV depth 0 is left unconsumed so the caller handles it. Every other
                // depth or section restores the mini player to full screen on KeyUp.
                if (section == Section.TV && paneDepth == 0) {
                    return false
                }
                if (event.type == KeyEventType.KeyUp) onRestoreTimeshiftMiniToFullscreen()
                return true
            }
            else -> Unit
        }
    }
    if (playingContentType == "TIMESHIFT" && !timeshiftMinimized) {
        // Keys matched by isRemoteMediaFastForwardKey or isRemoteMediaRewindKey become
        // Key.MediaFastForward or Key.MediaRewind, so the parent sees one key per action. Any
        // other key passes through as event.key.
        val parentRoutedKey = when {
            isRemoteMediaFastForwardKey(event) -> Key.MediaFastForward
            isRemoteMediaRewindKey(event) -> Key.MediaRewind
            else -> event.key
        }
        // These remote keys are relayed as they stand, with no entry in the direct key list below.
        val isVirtualParentRelayKey =
            isRemoteMenuKey(event) ||
                isRemoteInfoKey(event) ||
                isRemoteCaptionsKey(event) ||
                isRemoteGuideKey(event) ||
                isRemoteMediaStopKey(event)
        // A key qualifies if its normalized value is in this list, or it is a virtual relay key,
        // or extractRemoteDigit returns a digit.
        val canRelayToParent =
            parentRoutedKey == Key.DirectionUp ||
                parentRoutedKey == Key.DirectionDown ||
                parentRoutedKey == Key.DirectionLeft ||
                parentRoutedKey == Key.DirectionRight ||
                parentRoutedKey == Key.DirectionCenter ||
                parentRoutedKey == Key.Enter ||
                parentRoutedKey == Key.NumPadEnter ||
                parentRoutedKey == Key.PageUp ||
                parentRoutedKey == Key.ChannelUp ||
                parentRoutedKey == Key.PageDown ||
                parentRoutedKey == Key.ChannelDown ||
                parentRoutedKey == Key.MediaPlayPause ||
                parentRoutedKey == Key.MediaPlay ||
                parentRoutedKey == Key.MediaPause ||
                parentRoutedKey == Key.MediaFastForward ||
                parentRoutedKey == Key.MediaRewind ||
                parentRoutedKey == Key.Back ||
                isVirtualParentRelayKey ||
                extractRemoteDigit(event) != null
        // Only KeyDown and KeyUp are relayed, with the normalized key plus the raw native key
        // code. Any other event type falls through to return false.
        if (canRelayToParent && !timeshiftPlayerOverlayBlocksParentKeys) {
            // Relais vers le parent, puis la touche est consommée.
            if (event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp) {
                onRouteTimeshiftParentKey(parentRoutedKey, event.type, event.nativeKeyEvent.keyCode)
                return true
            }
        }
        // Overlay bloquant : le Back n'est pas relayé, seulement journalisé.
        if (parentRoutedKey == Key.Back && timeshiftPlayerOverlayBlocksParentKeys &&
            (event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp)
        ) {
            Log.i("StreamTV.Vlc", "PLAYER_BACK racine non relaye (overlay bloque) type=${event.type}")
        }
    }
    // False tells the caller the event was not handled here.
    return false
}
