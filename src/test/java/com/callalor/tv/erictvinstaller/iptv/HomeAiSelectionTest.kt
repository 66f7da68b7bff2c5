/*
 * Checks the home's daily AI selection row. A stub selection server, reached with the account
 * token saved in prefs, knows the demo catalogue plus one film that the subscription lacks. After
 * entering, the test scrolls the home's lazy column to the row key "ai_selection" and waits for
 * the row's title. It then asserts that the server was asked at least once and that the extra film
 * is not shown.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteConfigPrefs
import com.callalor.tv.stubs.AiSearchStub
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home's daily AI selection: the account's selection server answers titles, the row keeps those of the catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeAiSelectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun unlockHomeCache() {
        // A home refresh cut off in an earlier test can leave this shared lock held, and the
        // static carries over to the next test in the JVM. Unlocking it keeps this test's home
        // from waiting on it.
        if (homeCachePersistMutex.isLocked) homeCachePersistMutex.unlock()
    }

    @Test fun theDailySelectionRowHoldsTheProposedTitlesFoundInTheCatalogue() {
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        seedDemoSubscription(app, catalogue)
        // The selection server knows one film more than the subscription's catalogue.
        val known = JSONObject(catalogue.toString())
        known.getJSONArray("vod_streams").put(JSONObject().put("stream_id", 999).put("name", "Hors Catalogue (2019)").put("rating", "9.5"))
        val ai = AiSearchStub(setOf("tok-ai"), known).start()
        // The token is written before launch and matches the one the stub accepts ("tok-ai").
        app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, "tok-ai").commit()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.waitForText("Films · Derniers ajoutés", 60_000)
            // The home's rows come in a lazy column: bring the daily row into view by its key.
            compose.waitFor("the daily selection row never built") {
                // The lazy column or its "ai_selection" key may not exist yet, and the scroll then
                // throws. runCatching turns that into false, so the wait retries.
                runCatching {
                    compose.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("Films · Derniers ajoutés")))
                        .performScrollToKey("ai_selection")
                }.isSuccess
            }
            compose.waitForText("Sélection IA du jour")
            assertTrue(ai.selectionRequests.get() >= 1)
            compose.waitForIdle()
            // Checking after waitForIdle means the absence of "Hors Catalogue" is not just a row
            // still being composed.
            assertTrue(compose.onAllNodesWithText("Hors Catalogue", substring = true).fetchSemanticsNodes().isEmpty())
        }
    }
}
