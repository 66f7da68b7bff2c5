/*
 * Starts Radio Une from a two-station list and presses "Suivante", expecting Radio Vingt to be
 * playing. It then presses "Pause" and expects the bar to read "En pause" with that same station,
 * showing that pausing keeps the station chosen.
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

/** The now-playing bar: "Suivante" zaps to the next station of the list, "Pause" keeps it chosen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RadioZapTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun zapMovesToTheNextStation() {
        // The second station comes from twoStationCatalogue; with the demo's single station,
        // "Suivante" would have no station to move to.
        seedDemoSubscription(app, twoStationCatalogue())
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.onNodeWithText("Radio").performClick()
            compose.waitForText("Radio Une").performClick()
            // The ♪ row and the now-playing line both have to show Radio Une before zapping, so
            // the zap starts from a known station.
            compose.waitForText("♪ Radio Une")
            compose.waitForText("En écoute : Radio Une")

            compose.onNodeWithText("Suivante").performClick()
            compose.waitForText("En écoute : Radio Vingt")
            compose.onNodeWithText("Pause").performClick()
            compose.waitForText("En pause : Radio Vingt")
        }
    }
}
