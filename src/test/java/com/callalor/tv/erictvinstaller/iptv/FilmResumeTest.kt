package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A film played 5 minutes then closed offers « Reprendre à 5:0x » (the position the player saved), which plays it from there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class FilmResumeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun aFilmPlayedThenClosedOffersToResumeWhereItWasLeft() {
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            compose.enterApp(app)
            compose.onNodeWithText("Films").performClick()
            compose.waitForText("Le Film (2020)", 60_000).performClick()
            compose.waitForText("Lecture")
            compose.playFiveMinutesThenBack(scenario)
            compose.waitForText("Reprendre à 5:0", substring = true).performClick()
            // The engine plays from the saved position (VLC sought once playing).
            compose.waitFor("the engine never reached 5:00") {
                liveVlcSessions.toList().any { (it.mediaPlayer?.time ?: 0L) >= 300_000L }
            }
            // The player shows the engine's time from there (read every 500 ms), still playing past the 5 s native probe.
            compose.waitFor("the player never showed 5:1x") {
                compose.mainClock.advanceTimeBy(500)
                compose.onAllNodes(hasText("5:1", substring = true) and !hasText("Reprendre", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
