/*
 * Calls the two root key handlers directly with synthetic Android key events under Robolectric.
 * Each callback is a lambda that counts or records what it receives. The live fullscreen test
 * keeps the previous-zap lock in a local variable: the handler reads it as a parameter and writes
 * it back through its setter callback, so consecutive presses share that state. The timeshift test
 * records each key and event type relayed to the parent. Presses run in a fixed order, and each
 * assertion depends on the counters and lock left by the presses before it.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The root key rules: in the live fullscreen, Up/Down/Ch± zap on key-down and Right goes back to
 * the previous channel at most once per 250 ms; a fullscreen timeshift takes the remote keys first.
 */
@RunWith(RobolectricTestRunner::class)
class RootKeyRoutingTest {
    /**
     * Wraps a platform KeyEvent in the Compose KeyEvent the handlers take, so each press names its
     * action (ACTION_DOWN or ACTION_UP) and its Android key code.
     */
    private fun key(action: Int, code: Int) = KeyEvent(android.view.KeyEvent(action, code))

    @Test fun liveFullscreenZapsAndGoesBackToThePreviousChannelOncePerLock() {
        // Collects every offset handed to onZapByOffset, in call order.
        val zaps = ArrayList<Int>()
        var previousZaps = 0
        var okPresses = 0
        // Starts at 0 and afterwards holds whatever value the handler last stored through
        // onSetLiveFullscreenPreviousZapLockUntilMs.
        var lockUntilMs = 0L
        // Passes the current lockUntilMs on each call; the repeat-signal callback always answers
        // false.
        fun press(event: KeyEvent, controlsVisible: Boolean = false) = handleRootTvLiveFullscreenInput(
            event = event, section = Section.TV, tvReplayActive = false, livePreviewActive = true,
            sharedLiveFullscreenActive = true, playingContentType = null,
            liveFullscreenControlsVisible = controlsVisible, liveFullscreenPreviousZapLockUntilMs = lockUntilMs,
            onLiveFullscreenOk = { okPresses++ }, onSetLiveFullscreenPreviousZapLockUntilMs = { lockUntilMs = it },
            onZapFullscreenToPreviousLiveFromHistory = { previousZaps++ },
            onConsumeLiveFullscreenZapRepeatSignal = { false }, onZapByOffset = { offset, _ -> zaps += offset },
            onSharedLiveMediaKeyUp = {}
        )

        assertTrue(press(key(ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_UP)))
        // The key-up of the same Up is still consumed (true) but adds no second offset, so Up then
        // Ch- leave exactly [1, -1].
        assertTrue(press(key(ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_UP)))
        assertTrue(press(key(ACTION_DOWN, android.view.KeyEvent.KEYCODE_CHANNEL_DOWN)))
        assertEquals(listOf(1, -1), zaps)

        assertTrue(press(key(ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_RIGHT)))
        // The second Right key-up comes before lockUntilMs and is still consumed, but only the
        // first one reaches onZapFullscreenToPreviousLiveFromHistory.
        assertTrue(press(key(ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_RIGHT)))
        assertTrue(press(key(ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_CENTER)))
        assertEquals(1, previousZaps)
        // The Center key-up was consumed above without calling onLiveFullscreenOk.
        assertEquals(0, okPresses)

        // Once the controls show, the arrows are theirs.
        assertFalse(press(key(ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_UP), controlsVisible = true))
        // The refused Up adds no offset, so the list still holds the two earlier zaps.
        assertEquals(2, zaps.size)
    }

    @Test fun fullscreenTimeshiftTakesTheRemoteKeysBeforeTheLiveFullscreen() {
        val relayed = ArrayList<Pair<Key, KeyEventType>>()
        // Content type "TIMESHIFT", not minimized, at pane depth 0; the Unconfined scope runs
        // anything launched on it inline, during the call.
        fun timeshift(event: KeyEvent) = handleRootTimeshiftInput(
            event = event, playingContentType = "TIMESHIFT", timeshiftMinimized = false, paneDepth = 0,
            section = Section.TV, scope = CoroutineScope(Dispatchers.Unconfined),
            groupFocusRequester = FocusRequester(), menuFocusRequester = FocusRequester(),
            timeshiftPlayerOverlayBlocksParentKeys = false, onSetPaneDepth = {}, onGoTv = {},
            onOpenReplayFromMiniTimeshift = {}, onRestoreTimeshiftMiniToFullscreen = {},
            onRouteTimeshiftParentKey = { key, type, _ -> relayed += key to type }
        )

        assertTrue(timeshift(key(ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)))
        assertTrue(timeshift(key(ACTION_UP, android.view.KeyEvent.KEYCODE_5)))
        assertTrue(timeshift(key(ACTION_UP, android.view.KeyEvent.KEYCODE_GUIDE)))
        // Volume Up is left to the system, so the handler returns false.
        assertFalse(timeshift(key(ACTION_UP, android.view.KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(Key.MediaFastForward to KeyEventType.KeyDown, relayed[0])
        // Four presses with three claimed give three relays; the first is the fast-forward
        // key-down exactly as it arrived.
        assertEquals(3, relayed.size)
    }
}
