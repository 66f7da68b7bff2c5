/*
 * Adds a third category with two stations to the demo catalogue and focuses the second of them
 * through a semantics focus request. It waits until that focus is written into shared preferences
 * as a last state, then leaves for live TV and comes back. The checks are that the same station
 * takes focus again and that the demo category's Radio Une is absent, so the category was restored
 * along with the station.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Leaving the radio section and coming back shows the category and the station it was left on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RadioRestoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun theRadioSectionComesBackOnItsCategoryAndStation() {
        // What is restored here is focus, so the test runs out of touch mode, as a remote-driven
        // screen would.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        catalogue.getJSONArray("live_categories").put(JSONObject().put("category_id", "3").put("category_name", "FR | Radios Info"))
        // Each station's id is also used as its channel number. 204 is the id the saved state is
        // later matched on.
        listOf(203 to "Radio Info", 204 to "Radio Trafic").forEach { (id, name) ->
            catalogue.getJSONArray("live_streams").put(JSONObject().put("num", id).put("name", name).put("stream_type", "radio_streams")
                .put("stream_id", id).put("stream_icon", "").put("epg_channel_id", "").put("added", "1700000000").put("category_id", "3"))
        }
        seedDemoSubscription(app, catalogue)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            // onFirst picks a single node when several nodes read "Radio".
            compose.onAllNodesWithText("Radio").onFirst().performClick()
            compose.waitForText("FR | Radios Info").performClick()
            val station = hasText("Radio Trafic") and hasClickAction()
            // Retried until focus sticks: the row may not exist yet, or the request may come
            // before the row can take focus.
            compose.waitFor("the station never takes the focus") {
                compose.onAllNodes(station).fetchSemanticsNodes().isNotEmpty() &&
                    compose.onAllNodes(station).onFirst().performSemanticsAction(SemanticsActions.RequestFocus).let {
                        compose.onAllNodes(station and isFocused()).fetchSemanticsNodes().isNotEmpty()
                    }
            }
            // The focused station is kept as the last radio state (after a short pause).
            compose.waitFor("the radio state is never kept") {
                // The state is kept only after a short pause, so each try moves the test clock 250
                // ms and then looks for a tv_last_state_ value naming stream 204.
                compose.mainClock.advanceTimeBy(250)
                lastStates().any { it.contains("\"streamId\":\"204\"") }
            }
            compose.onAllNodesWithText("TV en direct").onFirst().performClick()
            compose.waitForText("Chaîne Une")
            compose.onAllNodesWithText("Radio").onFirst().performClick()
            // Focus comes back on the composition's clock, hence the 100 ms steps between checks.
            compose.waitFor("the station is not focused again") {
                compose.mainClock.advanceTimeBy(100)
                compose.onAllNodes(station and isFocused()).fetchSemanticsNodes().isNotEmpty()
            }
            // Radio Une belongs to the demo's own radio category. Its absence shows the list
            // opened on "FR | Radios Info" and not on the first category.
            compose.onNode(hasText("Radio Une") and hasClickAction()).assertDoesNotExist()
        }
    }

    /**
     * Reads every value stored under a key starting with tv_last_state_, as a string, so the check
     * holds whatever follows that prefix in the key.
     */
    private fun lastStates(): List<String> =
        app.getSharedPreferences("iptv_prefs", 0).all.filterKeys { it.startsWith("tv_last_state_") }.values.map { it.toString() }
}
