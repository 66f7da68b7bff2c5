package com.callalor.tv.erictvinstaller.iptv

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Waits for [text] while advancing the main looper's clock, which entering the app (home preparation, cold-start delays) needs. */
internal fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 30_000): SemanticsNodeInteraction {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "« $text » never shown" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(50)
        waitForIdle()
    }
    return onNodeWithText(text)
}
