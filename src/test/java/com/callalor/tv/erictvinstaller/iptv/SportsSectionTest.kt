/*
 * Checks the sports section's day listing. A feed stub gets two matches today and one tomorrow, an
 * Xtream portal stub serves the catalogue, and a playlist is written straight into the app's
 * preferences as the active one. After launch, the test goes through the profile chooser and opens
 * the section. It checks today's matches by start time with their channel and sport, checks that
 * tomorrow's match is absent, then switches to the next day.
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
import com.callalor.tv.stubs.SportsFeedStub
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sports section from IptvMainActivity: a day's sports from the sports feed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SportsSectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * dayOffset 0 is today and 1 tomorrow, at the given hour in Paris time, as an ISO offset
     * date-time string.
     */
    private fun at(dayOffset: Long, hour: Int): String {
        val paris = ZoneId.of("Europe/Paris")
        return LocalDate.now(paris).plusDays(dayOffset).atTime(hour, 0).atZone(paris).toOffsetDateTime().toString()
    }

    @Test fun aDayOfTheSportsFeedListsItsMatches() {
        // The live 21:00 match comes before the 16:00 one in the feed, so the screen's time order
        // is not the feed's order.
        SportsFeedStub(JSONArray()
            .put(JSONObject().put("title", "Paris SG - Marseille").put("start", at(0, 21)).put("channel", "Canal+ Sport")
                .put("sport", "Football").put("live", true))
            .put(JSONObject().put("title", "Toulouse - La Rochelle").put("start", at(0, 16)).put("channel", "France 2")
                .put("sport", "Rugby"))
            .put(JSONObject().put("title", "Lyon - Monaco").put("start", at(1, 20)).put("channel", "beIN Sports 1")
                .put("sport", "Football"))
        ).start()
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        // The playlist points at the portal stub's address with the demo credentials.
        val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
            .put("username", "demo").put("password", "demo-pass")
        // commit writes synchronously, so the playlist list and the active id are stored before
        // the activity starts.
        app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString("xtream_profiles_json", JSONArray().put(playlist).toString())
            .putString("xtream_active_profile_id", "pl1").commit()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            // The profile tile is clicked, the test waits up to 30 s for a tile with the same
            // text, then clicks it again before looking for the section's entry.
            compose.waitForText("Profil 1").performClick()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Profil 1").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Profil 1").performClick()
            compose.waitForText("Résultats sportifs").performClick()
            // Today's matches by start time, the next day's left out.
            compose.waitForText("16:00  Toulouse - La Rochelle")
            // Time and title are separated by two spaces; the live match ends with "(direct)".
            compose.onNodeWithText("21:00  Paris SG - Marseille  (direct)").assertExists()
            // Channel and sport of the 21:00 match, joined by a middle dot.
            compose.onNodeWithText("Canal+ Sport · Football").assertExists()
            // substring = true, so the next day's match is absent under any time prefix or suffix.
            compose.onNodeWithText("Lyon - Monaco", substring = true).assertDoesNotExist()
            // "Demain" switches the listing to the next day, where the 20:00 match shows.
            compose.onNodeWithText("Demain").performClick()
            compose.waitForText("20:00  Lyon - Monaco")
        }
    }
}
