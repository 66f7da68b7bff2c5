/*
 * Checks that focusing a channel in the TV list starts its live preview, and that opening the
 * Radio section stops it. livePreviewPlaying lists the addresses of the live sessions now playing.
 * The test moves the focus to "Chaîne Deux", waits for a playing session whose address holds
 * "102", then switches section. It finally waits until no live session plays.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A channel focused in the TV list plays as the live preview; leaving the section stops it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class LivePreviewTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The session list is copied under its lock, then only playing "LIVE" sessions are kept, each
     * mapped to its media URI with the media released after reading.
     */
    private fun livePreviewPlaying(): List<String> = synchronized(liveVlcSessions) { liveVlcSessions.toList() }
        .filter { it.contentTypeHintMode == "LIVE" && it.peekIsPlaying() }
        .mapNotNull { session -> session.mediaPlayer?.media?.let { media -> media.uri.toString().also { media.release() } } }

    @Test fun focusingAChannelStartsItsPreviewAndLeavingStopsIt() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.onAllNodesWithText("TV en direct").onFirst().performClick()
            val channel = hasText("Chaîne Deux") and hasClickAction()
            compose.waitFor("the channel never takes the focus") {
                // The && asks for focus only once the row exists, and the check repeats until the
                // row is focused.
                compose.onAllNodes(channel).fetchSemanticsNodes().isNotEmpty() &&
                    compose.onAllNodes(channel).onFirst().performSemanticsAction(SemanticsActions.RequestFocus).let {
                        compose.onAllNodes(channel and isFocused()).fetchSemanticsNodes().isNotEmpty()
                    }
            }
            // The hover and the preview start wait on the composition's clock.
            compose.waitFor("the channel's preview never plays") {
                // The composition clock is moved 250 ms per try, so the hover delay and the
                // preview start can run.
                compose.mainClock.advanceTimeBy(250)
                livePreviewPlaying().any { it.contains("102") }
            }

            compose.onAllNodesWithText("Radio").onFirst().performClick()
            // Leaving for the Radio section must stop every live preview, not just hide it.
            compose.waitFor("the preview still plays") { livePreviewPlaying().isEmpty() }
        }
    }
}
