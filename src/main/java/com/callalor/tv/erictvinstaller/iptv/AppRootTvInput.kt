/*
 * Routes a remote key event during fullscreen live TV and returns true when the event is consumed,
 * so callers stop handling it. Checks run in a fixed order: OK, Right, channel up/down, then media
 * keys, and the first match wins. The caller owns all state, passing in the zap-lock deadline and
 * receiving new deadlines and actions through callbacks.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

fun handleRootTvLiveFullscreenInput(
    event: KeyEvent,
    section: Section,
    tvReplayActive: Boolean,
    livePreviewActive: Boolean,
    sharedLiveFullscreenActive: Boolean,
    playingContentType: String?,
    liveFullscreenControlsVisible: Boolean,
    liveFullscreenPreviousZapLockUntilMs: Long,
    onLiveFullscreenOk: () -> Unit,
    onSetLiveFullscreenPreviousZapLockUntilMs: (Long) -> Unit,
    onZapFullscreenToPreviousLiveFromHistory: () -> Unit,
    onConsumeLiveFullscreenZapRepeatSignal: () -> Boolean,
    onZapByOffset: (Int, Boolean) -> Unit,
    onSharedLiveMediaKeyUp: (KeyEvent) -> Unit,
): Boolean {
    val isOkKey =
        event.key == Key.DirectionCenter ||
            event.key == Key.Enter ||
            event.key == Key.NumPadEnter
    // Zapping needs the TV section, no replay, an active preview and shared fullscreen, no other
    // content type playing, and hidden controls.
    val canZapLive =
        section == Section.TV &&
            !tvReplayActive &&
            livePreviewActive &&
            sharedLiveFullscreenActive &&
            playingContentType == null &&
            !liveFullscreenControlsVisible

    if (canZapLive && isOkKey) {
        val nowMs = System.currentTimeMillis()
        // While the lock from a Right-key history zap is running, OK presses are swallowed without
        // action.
        if (nowMs < liveFullscreenPreviousZapLockUntilMs) return true
        if (event.type == KeyEventType.KeyUp) onLiveFullscreenOk()
        return true
    }

    if (
        canZapLive &&
        event.key == Key.DirectionRight
    ) {
        if (event.type == KeyEventType.KeyUp) {
            val nowMs = System.currentTimeMillis()
            if (nowMs >= liveFullscreenPreviousZapLockUntilMs) {
                // A KeyUp at 10,000 ms blocks further history zaps and OK until 10,250 ms, so a
                // quick double press goes back only once.
                onSetLiveFullscreenPreviousZapLockUntilMs(nowMs + 250L)
                onZapFullscreenToPreviousLiveFromHistory()
            }
        }
        return true
    }

    val zapOffset =
        when (event.key) {
            Key.DirectionUp, Key.PageUp, Key.ChannelUp -> 1
            Key.DirectionDown, Key.PageDown, Key.ChannelDown -> -1
            else -> 0
        }
    if (canZapLive && zapOffset != 0) {
        // Zapping fires on KeyDown so a held key keeps zapping, and each time the repeat signal is
        // read and passed on with the offset.
        if (event.type == KeyEventType.KeyDown) {
            val isRepeat = onConsumeLiveFullscreenZapRepeatSignal()
            onZapByOffset(zapOffset, isRepeat)
        }
        return true
    }

    val isMediaKey =
        isRemoteMediaPlayPauseKey(event) ||
            isRemoteMediaPlayKey(event) ||
            isRemoteMediaPauseKey(event) ||
            isRemoteMediaFastForwardKey(event) ||
            isRemoteMediaRewindKey(event) ||
            event.key == Key.MediaPlayPause ||
            event.key == Key.MediaPlay ||
            event.key == Key.MediaPause ||
            event.key == Key.MediaFastForward ||
            event.key == Key.MediaRewind
    // Media keys skip the content-type and controls checks, so they still reach the shared player
    // while controls are shown.
    if (
        section == Section.TV &&
        !tvReplayActive &&
        livePreviewActive &&
        sharedLiveFullscreenActive &&
        isMediaKey
    ) {
        if (event.type == KeyEventType.KeyUp) onSharedLiveMediaKeyUp(event)
        return true
    }
    return false
}
