/*
 * Seeds a demo subscription whose catalogue holds two radio stations, marks the second one as a
 * favourite in the active profile's store, then walks the Compose tree. It checks that the radio
 * list shows its own "Favoris" row above the provider's category, in the same column, and that
 * choosing that row lists only the favourite. twoStationCatalogue is shared with RadioZapTest,
 * which needs the same second station as the one to zap to.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The demo catalogue with a second station, "Radio Vingt" (202), in the provider's radio category. */
internal fun twoStationCatalogue(): JSONObject = JSONObject(File("stubs/data/xtream/catalogue.json").readText()).apply {
    // The station is appended to live_streams, so the demo's own stations stay. Its category_id
    // "2" places it in the provider's radio category, and stream_id 202 is the id the favourites
    // test saves.
    getJSONArray("live_streams").put(JSONObject().put("num", 4).put("name", "Radio Vingt").put("stream_type", "radio_streams")
        .put("stream_id", 202).put("stream_icon", "").put("epg_channel_id", "").put("added", "1700000000").put("category_id", "2"))
}

/** A favourite station: the radio list opens with "Favoris", which holds it alone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RadioFavouritesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun aFavouriteStationIsListedFirst() {
        seedDemoSubscription(app, twoStationCatalogue())
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            val prefs = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            // Favourites are stored per profile, under the id of the profile made active by
            // enterApp. The !! fails the test at once if no profile is active by then.
            TvRadioFavoritesStore.saveIds(prefs, prefs.getString("active_user_profile_id", null)!!, ContentType.RADIO, listOf(202))
            compose.onNodeWithText("Radio").performClick()

            // The menu has its own "Favoris": the radio one stands in the provider category's column, above it.
            val provider = compose.waitForText("FR | Radios").fetchSemanticsNode().boundsInRoot
            val rows = compose.onAllNodesWithText("Favoris")
            // Both the menu and the radio list have a row reading "Favoris". The radio one is the
            // row whose left edge matches the provider category's, that is, the one standing in
            // the same column.
            val index = rows.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left == provider.left }
            // index >= 0 guards rows[index] when no row shares that column. A smaller top means
            // the row is drawn higher, so it is listed first.
            assertTrue("Favoris is listed first", index >= 0 && rows[index].fetchSemanticsNode().boundsInRoot.top < provider.top)

            rows[index].performClick()
            // Radio Une is not a favourite, so it must be gone while Radio Vingt shows. Only then
            // does the list hold the favourite alone.
            compose.waitFor("Favoris lists the favourite alone") {
                compose.onAllNodesWithText("Radio Une").fetchSemanticsNodes().isEmpty() &&
                    compose.onAllNodesWithText("Radio Vingt").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
