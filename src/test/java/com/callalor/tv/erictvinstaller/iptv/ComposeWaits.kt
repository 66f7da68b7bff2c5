package com.callalor.tv.erictvinstaller.iptv

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import org.robolectric.Shadows.shadowOf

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
