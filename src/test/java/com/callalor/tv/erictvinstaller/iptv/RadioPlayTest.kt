/*
 * Plays the demo's Radio Une from the radio section, switches to the live TV section and then back
 * to radio. It checks that the now-playing line still names the same station, so playback outlives
 * the change of section.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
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

/** A station of the radio section plays on the background radio session and keeps playing across sections. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RadioPlayTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun aStationPlaysAndKeepsPlayingWhenTheSectionChanges() {
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.onNodeWithText("Radio").performClick()
            compose.waitForText("Radio Une").performClick()
            // The now-playing line confirms that playback started on the chosen station before the
            // section is left.
            compose.waitForText("En écoute : Radio Une")

            compose.onNodeWithText("TV en direct").performClick()
            compose.waitForText("Chaîne Une")
            compose.onNodeWithText("Radio").performClick()
            // The ♪-marked row and the unchanged now-playing line show the station kept playing
            // while the TV section was shown.
            compose.waitForText("♪ Radio Une")
            compose.waitForText("En écoute : Radio Une")
        }
    }
}
