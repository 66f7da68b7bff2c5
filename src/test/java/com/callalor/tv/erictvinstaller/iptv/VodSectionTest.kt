package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The films section as the menu opens it: the category's posters, then a film's details from the portal, then its playback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class VodSectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun aFilmCategoryShowsItsPostersAndAFilmOpensItsDetailsAndPlays() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
            .put("username", "demo").put("password", "demo-pass")
        app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString("xtream_profiles_json", JSONArray().put(playlist).toString())
            .putString("xtream_active_profile_id", "pl1").commit()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.waitForText("Profil 1").performClick()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Profil 1").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Profil 1").performClick()
            compose.waitForText("Films").performClick()
            compose.waitForText("Films | Action")
            compose.waitForText("Le Film (2020)", 60_000).performClick()
            // The details come from the portal's get_vod_info.
            compose.waitForText("Un film.")
            // « Lecture » goes through the launch path to the player screen.
            compose.waitForText("Lecture").performClick()
            compose.waitForText("Infos")
            assertTrue(PlaybackActivityGate.fullscreenPlaybackActive)
        }
    }

    /** The compact left menu draws in the strip kept for it: from the menu, Right reaches the categories, Up the header's buttons, Down the categories again. */
    @Test fun theMenuLeavesTheCategoriesAndTheirHeaderButtonsReachable() {
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            compose.enterApp(app)
            compose.onNodeWithText("Films").performClick()
            compose.waitForText("Films | Action")
            compose.waitForFocusOn("Films")
            listOf(KeyEvent.KEYCODE_DPAD_RIGHT to "Films | Action", KeyEvent.KEYCODE_DPAD_UP to "Tri : Origine", KeyEvent.KEYCODE_DPAD_DOWN to "Films | Action").forEach { (key, target) ->
                compose.press(scenario, key)
                compose.waitForFocusOn(target)
            }
        }
    }
}
