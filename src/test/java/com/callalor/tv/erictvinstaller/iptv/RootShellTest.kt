/*
 * Launches the main activity under Robolectric on a TV-sized landscape configuration, backed by a
 * stubbed Xtream portal and one saved playlist in the app's preferences. It checks that the toast
 * shown after the first sync appears and later disappears. The delay is covered by advancing the
 * Compose test clock rather than waiting in real time.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The root of the player as IptvMainActivity shows it: its toast. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RootShellTest {
    /**
     * An empty rule, because ActivityScenario launches the activity itself and the rule only finds
     * its Compose hierarchy.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The exact French text the test waits for and then expects to be gone.
     */
    private val LOADED = "Liste de lecture chargée. Choisissez maintenant votre profil."

    @Test fun theToastOfTheFirstSyncIsShownThenCleared() {
        givenThePortalPlaylist()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            // Clicking the profile starts the first sync, whose completion shows this toast.
            compose.waitForText("Profil 1").performClick()
            compose.waitForText(LOADED)
            // The toast goes after a few seconds.
            compose.mainClock.advanceTimeBy(5_000)
            compose.waitForIdle()
            // Zero matches proves the toast left the tree rather than being hidden behind
            // something.
            compose.onAllNodesWithText(LOADED).assertCountEquals(0)
        }
    }

    private fun givenThePortalPlaylist() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        // The catalogue file path is resolved against the test working directory.
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
            .put("username", "demo").put("password", "demo-pass")
        // commit() writes synchronously, so the playlist and active profile exist before the
        // activity launches and reads them.
        app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString("xtream_profiles_json", JSONArray().put(playlist).toString())
            .putString("xtream_active_profile_id", "pl1").commit()
    }
}
