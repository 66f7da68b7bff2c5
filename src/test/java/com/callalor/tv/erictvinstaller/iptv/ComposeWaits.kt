package com.callalor.tv.erictvinstaller.iptv

import android.app.Activity
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowViewRootImpl

/** Waits until [done] while advancing the main looper's clock, which entering the app (home preparation, cold-start delays) needs. */
internal fun ComposeTestRule.waitFor(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { what }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(50)
        waitForIdle()
    }
}

/** Waits for [text] (or a text holding it, with [substring]) as [waitFor] does. */
internal fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 30_000, substring: Boolean = false): SemanticsNodeInteraction {
    waitFor("« $text » never shown", timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithText(text, substring)
}

/** Waits until the focused node shows [text]; the focus requests wait on the composition's clock. */
internal fun ComposeTestRule.waitForFocusOn(text: String, substring: Boolean = false) = waitFor("« $text » never takes the focus") {
    mainClock.advanceTimeBy(100)
    onAllNodes(isFocused() and hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Presses [codes] (KeyEvent.KEYCODE_*) one after the other as the remote sends them to the top window, a dialog above
 * the activity when one shows: down, then up.
 */
internal fun <A : Activity> ComposeTestRule.press(scenario: ActivityScenario<A>, vararg codes: Int) = codes.forEach { code ->
    scenario.onActivity { activity ->
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.viewRootImpl
        // The window manager gives the top window the input focus (an unfocused window drops keys).
        dialog?.let { Shadow.extract<ShadowViewRootImpl>(it).callWindowFocusChanged(true) }
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
            val event = KeyEvent(0, 0, it, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD)
            // From a remote: a text field moves the focus on the D-pad only for keys of a D-pad device.
            shadowOf(event).setDevice(InputDeviceBuilder.newBuilder().setId(1).setSources(event.source).build())
            // Through the window's input stages, as the system delivers them.
            dialog?.dispatchInputEvent(event) ?: activity.dispatchKeyEvent(event)
        }
    }
    waitForIdle()
}
