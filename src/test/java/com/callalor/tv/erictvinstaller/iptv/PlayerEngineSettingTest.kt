/*
 * Checks that the live TV engine chosen in the settings survives an activity relaunch. The first
 * launch opens Paramètres, where the live row starts on the VLC label, and switches it to the
 * Android label. The second launch must show the Android label again. PlayerEnginePreferences must
 * then resolve a LIVE start to ExoEngineMode.LIVE.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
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
import org.junit.Assert.assertEquals

/** The live engine chosen in the settings section, kept for the next launch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerEngineSettingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun theLiveEngineChosenInTheSettingsIsKeptForTheNextLaunch() {
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.onNodeWithText("Paramètres").performClick()
            compose.waitForText("TV en direct : ${PlayerEnginePreferences.LABEL_VLC}").performClick()
            compose.waitForText(PlayerEnginePreferences.LABEL_ANDROID).performClick()
            compose.waitForText("TV en direct : ${PlayerEnginePreferences.LABEL_ANDROID}")
        }
        // This is a fresh activity, so the Android label can only come from what the first launch
        // persisted.
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.onNodeWithText("Paramètres").performClick()
            compose.waitForText("TV en direct : ${PlayerEnginePreferences.LABEL_ANDROID}")
            // The null third argument asks for the mode without a stream URL.
            assertEquals(ExoEngineMode.LIVE, PlayerEnginePreferences.androidModeFor("LIVE", app, null))
        }
    }
}
