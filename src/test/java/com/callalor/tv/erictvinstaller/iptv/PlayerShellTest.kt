package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.LauncherActivity
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import java.time.Duration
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
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
            .put("username", "demo").put("password", "demo-pass")
        app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString("xtream_profiles_json", JSONArray().put(playlist).toString())
            .putString("xtream_active_profile_id", "pl1").commit()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            // The first click runs the full sync and stays on the chooser; the tile is clickable again after it.
            waitForText("Profil 1").performClick()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Profil 1").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Profil 1").performClick()
            waitForText("TV en direct").performClick()
            waitForText("FR | Généralistes")
            waitForText("Chaîne Une")
        }
    }

    // Entering runs on the main looper's clock (home preparation, cold-start delays): advance it while waiting.
    private fun waitForText(text: String): androidx.compose.ui.test.SemanticsNodeInteraction {
        val end = System.currentTimeMillis() + 30_000
        while (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "« $text » never shown" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
            compose.waitForIdle()
        }
        return compose.onNodeWithText(text)
    }
}
