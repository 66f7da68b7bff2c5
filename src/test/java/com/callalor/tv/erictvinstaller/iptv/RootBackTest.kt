/*
 * Drives Back through the activity's OnBackPressedDispatcher, first from the live TV section to
 * home, then twice on home. PlayTvExitConfirmHint.token serves as the armed state: zero before the
 * first Back on home, nonzero after it, and zero again once the second Back has moved the task
 * behind the launcher. Between the two Backs on home, the main looper is idled 500 ms.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Back at the root of the player app: from a section it returns to the profile's home; there, a first Back arms the exit confirmation, a second one leaves to the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RootBackTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun backOnHomeAsksConfirmationThenLeavesToTheLauncher() {
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            compose.enterApp(app)
            // Elsewhere than home, Back goes back to the profile's home.
            compose.onNodeWithText("TV en direct").performClick()
            compose.waitForText("FR | Généralistes")
            // Back from a section returns home without finishing the activity and without arming
            // the exit hint.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitFor("Back never left the TV section") { compose.onAllNodesWithText("FR | Généralistes").fetchSemanticsNodes().isEmpty() }
            scenario.onActivity { assertFalse(it.isFinishing) }
            assertEquals(0, PlayTvExitConfirmHint.token)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            scenario.onActivity { activity ->
                assertFalse("the first Back must not close the app", activity.isFinishing)
                // The first Back on home only arms the hint: the task stays in front.
                assertFalse(shadowOf(activity).isTaskMovedToBack)
            }
            assertNotEquals("the exit hint is armed", 0, PlayTvExitConfirmHint.token)
            // Past the duplicate threshold, within the confirmation window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            // Even the second Back does not finish the activity. Leaving moves the task to the
            // back instead.
            scenario.onActivity { activity ->
                assertFalse(activity.isFinishing)
                assertTrue("the second Back sends the app behind the launcher", shadowOf(activity).isTaskMovedToBack)
            }
            // Once the app has left, the confirmation is spent and the token returns to zero.
            assertEquals(0, PlayTvExitConfirmHint.token)
        }
    }
}
