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
import androidx.test.platform.app.InstrumentationRegistry
import com.callalor.tv.erictvinstaller.LauncherActivity
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player as the launcher opens it: IptvMainActivity, AppRoot and its first screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun launcherPillOpensThePlayerOnTheProfileChooser() {
        val player = ActivityScenario.launch(LauncherActivity::class.java).use {
            compose.onNodeWithText("EricMax").performClick()
            shadowOf(app).nextStartedActivity
        }
        assertEquals(IptvMainActivity::class.java.name, player.component!!.className)
        ActivityScenario.launch<IptvMainActivity>(player).use {
            // A first start seeds one profile, makes it active and shows the chooser with it.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Qui regarde ?").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Profil 1").assertExists()
            compose.onNodeWithText("Ajouter un profil").assertExists()
            val prefs = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            val profiles = UserProfiles.load(prefs)
            assertEquals(listOf("Profil 1"), profiles.map { it.name })
            assertEquals(profiles.single().id, prefs.getString("active_user_profile_id", null))
        }
    }

    @Test fun aProfileIsSyncedOnTheFirstClickThenEntersHomeAndTheMenuOpensLiveTv() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
            .put("username", "demo").put("password", "demo-pass")
        app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString("xtream_profiles_json", JSONArray().put(playlist).toString())
            .putString("xtream_active_profile_id", "pl1").commit()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            // The first click runs the full sync and stays on the chooser; the tile is clickable again after it.
            compose.waitForText("Profil 1").performClick()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Profil 1").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Profil 1").performClick()
            // Home gives the menu the focus: Down and OK open live TV.
            compose.waitForFocusOn("Accueil")
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
            compose.waitForText("FR | Généralistes")
            compose.waitForFocusOn("Chaîne Deux")
            // Back to the sidebar, then home: the menu has the focus again.
            compose.press(scenario, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK)
            compose.waitForFocusOn("Accueil")
        }
    }
}
