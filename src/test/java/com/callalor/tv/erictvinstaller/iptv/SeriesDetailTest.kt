/*
 * Drives the series section of the launched activity against a stubbed portal. One test plays the
 * first episode, backs out and expects a resume offer at the saved position; the other marks
 * episode 1 watched and expects the continue button to move on to episode 2. Before launching,
 * each test closes inactive Room databases, starts the portal stub and writes one playlist into
 * preferences. The helpers then pass the profile chooser, which needs a second click after the
 * first one syncs, and open the series by its title.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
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

/** The series section as the menu opens it: a series' details from the portal, its episodes, their saved progress and watched marks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SeriesDetailTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the preferences from the current application context.
     */
    private val prefs get() = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

    @Test fun anEpisodePlayedThenClosedOffersToResumeWhereItWasLeft() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        // Starts the stub and saves the playlist before the activity is launched below.
        start(XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())))
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            enterHome()
            openSeries("La Série")
            compose.waitForText("Lecture S1E1")
            compose.playFiveMinutesThenBack(scenario)
            // A substring match on a label beginning « Reprendre S1E1 à 5:0 », so the rest of the
            // position text is not pinned.
            compose.waitForText("Reprendre S1E1 à 5:0", substring = true)
        }
    }

    @Test fun markingAnEpisodeWatchedMovesContinueToTheNext() {
        AppDatabase.closeInactiveDatabases(null)
        start(XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())))
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            enterHome()
            openSeries("La Série")
            compose.waitForText("Lecture S1E1")
            // OK on the button, as the remote does.
            compose.onAllNodes(hasText("Marquer vu") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
            // The continue target has moved from episode 1 to episode 2.
            compose.waitForText("Continuer S1E2")
            // The same button now offers to undo the watched mark.
            compose.waitForText("Marquer non vu")
        }
    }

    private fun start(portal: XtreamPortalStub) {
        portal.start()
        val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
            .put("username", "demo").put("password", "demo-pass")
        // commit() writes synchronously, so the activity sees the playlist as soon as it starts.
        prefs.edit().putString("xtream_profiles_json", JSONArray().put(playlist).toString())
            .putString("xtream_active_profile_id", "pl1").commit()
    }

    /** Chooser (sync on the first click, entry on the second), then home. */
    private fun enterHome() {
        compose.waitForText("Profil 1").performClick()
        // Allows up to 60 s for the sync. The also block returns the entered flag unchanged, so
        // the wait ends only on home; on each poll that still shows the chooser, it clicks the
        // profile again.
        compose.waitFor("home never entered", 60_000) {
            compose.onAllNodesWithText("TV en direct").fetchSemanticsNodes().isNotEmpty().also { entered ->
                if (!entered && compose.onAllNodesWithText("Profil 1").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Profil 1").performClick()
            }
        }
    }

    private fun openSeries(title: String) {
        compose.onNodeWithText("Séries").performClick()
        compose.waitForText(title, 60_000).performClick()
        // « Saison 1 » appears once the series detail has loaded its episodes.
        compose.waitForText("Saison 1", 60_000)
    }
}
