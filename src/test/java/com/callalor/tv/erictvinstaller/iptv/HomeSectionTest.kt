package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.platform.app.InstrumentationRegistry
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.RecommendationsServerStub
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home section as the player shows it after a profile is synced and entered; a film opens its detail from it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeSectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

    @Before fun portal() {
        // A home refresh cut off by the end of an earlier test (its main looper gone) never leaves
        // the shared cache lock; Robolectric keeps such statics from one test to the next.
        if (homeCachePersistMutex.isLocked) homeCachePersistMutex.unlock()
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
            .put("username", "demo").put("password", "demo-pass")
        prefs.edit().putString("xtream_profiles_json", JSONArray().put(playlist).toString())
            .putString("xtream_active_profile_id", "pl1").commit()
    }

    // One entering of the home per test JVM: a home refresh cut off by the end of a test leaves state
    // (the cache lock, the main looper's clock) that Robolectric carries into the next one.
    @OptIn(ExperimentalTestApi::class)
    @Test fun homeRowsFromTheSyncedCatalogueWithTheRecentChannelFirstAndNoRecommendationOutsideIt() {
        val today = LocalDate.now().toString()
        RecommendationsServerStub(JSONArray()
            .put(JSONObject().put("title", "Absent du catalogue (2021)").put("type", "film").put("order", 1).put("publishDate", today))
        ).start()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            syncThenEnter {
                val profile = prefs.getString("active_user_profile_id", null)!!
                RecentlyPlayedStore.push(prefs, profile, ContentType.LIVE, 101, "pl1")
                RecentlyPlayedStore.push(prefs, profile, ContentType.LIVE, 102, "pl1")
            }
            // Rows built from the synced catalogue.
            compose.waitForText("Films · Derniers ajoutés")
            compose.waitForText("Le Film (2020)")
            compose.waitForText("Séries · Dernières ajoutées")
            compose.waitForText("La Série")
            // The channel played last comes first in its rail.
            compose.waitForText("TV · Dernières chaînes")
            val last = compose.waitForText("Chaîne Deux").fetchSemanticsNode().boundsInRoot.left
            val earlier = compose.waitForText("Chaîne Une").fetchSemanticsNode().boundsInRoot.left
            assertTrue("the channel played last comes first", last < earlier)
            // The recommendations list was read from its server and kept; its title is not in the catalogue.
            val end = System.currentTimeMillis() + 15_000
            while (prefs.getString("ef_reco_json_v1", null) == null && System.currentTimeMillis() < end) Thread.sleep(100)
            assertEquals(1, JSONObject(prefs.getString("ef_reco_json_v1", null)!!).getJSONArray("items").length())
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("Absent du catalogue", substring = true).fetchSemanticsNodes().isEmpty())
            assertTrue(compose.onAllNodesWithText("Nos recommandations", substring = true).fetchSemanticsNodes().isEmpty())
            // The menu takes the focus on entering; then OK on a film's poster opens its detail (in the films section).
            compose.waitForFocusOn("Accueil")
            val film = isFocusable() and hasAnyDescendant(hasText("Le Film (2020)"))
            compose.waitFor("the film's poster never takes the focus") {
                runCatching { compose.onAllNodes(film).onFirst().performSemanticsAction(SemanticsActions.RequestFocus) }
                compose.onAllNodes(film and isFocused()).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onAllNodes(film and isFocused()).onFirst().performKeyInput { pressKey(Key.DirectionCenter) }
            compose.waitForText("Lecture", 60_000)
        }
    }

    // The first click syncs the catalogue and stays on the chooser; the next one enters home.
    private fun syncThenEnter(beforeEntering: () -> Unit = {}) {
        compose.waitForText("Profil 1").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Profil 1").fetchSemanticsNodes().isNotEmpty() }
        beforeEntering()
        compose.onNodeWithText("Profil 1").performClick()
    }
}
