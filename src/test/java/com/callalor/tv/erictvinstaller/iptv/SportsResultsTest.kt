/*
 * Checks the day's scores screen and a competition's standings against a sports feed stub built
 * from small JSON helpers. today and result build a match on today's Paris date; row builds a
 * standings line whose wins, draws and losses derive from its points. openScores starts the stub
 * with three Ligue 1 matches and a four-row table, seeds a demo subscription, launches
 * IptvMainActivity and opens the day's scores. It then runs each test's journey inside the
 * scenario, so the activity closes after it. The last test starts its own stub with one match on a
 * channel name shared by two catalogue channels, and checks that the chosen one becomes the
 * profile's last stream.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.SportsFeedStub
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import android.content.Context
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The day's scores of the sports section from IptvMainActivity, and a competition's standings from a match card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SportsResultsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The given hour of today's date in Paris time, returned as an ISO offset date-time string.
     */
    private fun today(hour: Int): String {
        val paris = ZoneId.of("Europe/Paris")
        return LocalDate.now(paris).atTime(hour, 0).atZone(paris).toOffsetDateTime().toString()
    }

    /**
     * Home and away split the title at " - ", so "Lyon - Monaco" gives Lyon and Monaco, and a
     * title without that separator gives the whole title to both. The minute is "67'" only for a
     * live match and empty otherwise.
     */
    private fun result(title: String, hour: Int, score: String, live: Boolean = false) = JSONObject()
        .put("title", title).put("start", today(hour)).put("sport", "Football").put("sportSlug", "football")
        .put("competition", "Ligue 1").put("competitionSlug", "ligue-1").put("channel", "Canal+ Sport")
        .put("home", title.substringBefore(" - ")).put("away", title.substringAfter(" - ")).put("score", score).put("live", live)
        .put("minute", if (live) "67'" else "")

    /**
     * Each team has played ten matches: wins are points / 3 and draws the remainder. For example,
     * 22 points gives 7 wins, 1 draw and 2 losses, and 24 points gives 8, 0 and 2. Losses stay
     * non-negative only up to 30 points.
     */
    private fun row(rank: Int, team: String, points: Int) = JSONObject().put("rank", rank).put("team", team).put("points", points)
        .put("played", 10).put("wins", points / 3).put("draws", points % 3).put("losses", 10 - points / 3 - points % 3)

    private fun openScores(journey: () -> Unit) {
        // The standings sit under the slug ligue-1, the competitionSlug every result carries. The
        // rows are out of rank order, and Paris SG and Marseille share rank 2, Paris SG first.
        SportsFeedStub(
            JSONArray(), results = JSONArray()
                .put(result("Paris SG - Marseille", 21, "2-1", live = true))
                .put(result("Lyon - Monaco", 17, "1-3"))
                .put(result("Lille - Nice", 20, "")),
            standings = JSONObject().put("ligue-1", JSONObject().put("label", "Ligue 1").put("sportSlug", "football").put("rows", JSONArray()
                .put(row(3, "Lyon", 18)).put(row(1, "Monaco", 24)).put(row(2, "Paris SG", 22)).put(row(2, "Marseille", 21))))
        ).start()
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.waitForText("Résultats sportifs").performClick()
            compose.waitForText("Scores du jour").performClick()
            // Runs inside use, so the scenario stays open while the journey asserts and closes
            // afterwards.
            journey()
        }
    }

    @Test fun theDayScoresListTheirMatchesWithScores() = openScores {
        // Waiting on the first card lets the list load; the other checks then only assert that
        // their nodes exist.
        compose.waitForText("Paris SG 2 - 1 Marseille")
        compose.onNodeWithText("Lyon 1 - 3 Monaco").assertExists()
        // A match to come shows no score.
        compose.onNodeWithText("Lille - Nice").assertExists()
        // The live match's status line joins "En direct", the feed's minute and the channel with
        // middle dots.
        compose.onNodeWithText("En direct · 67' · Canal+ Sport").assertExists()
        // Sport and competition share one line.
        compose.onNodeWithText("Football · Ligue 1").assertExists()
    }

    @Test fun aMatchOpensItsCompetitionStandingsByRank() = openScores {
        compose.waitForText("Lyon 1 - 3 Monaco").performClick()
        compose.waitForText("Classement · Ligue 1")
        // Rows by rank; a repeated rank keeps its first team.
        val tops = listOf("1. Monaco", "2. Paris SG", "3. Lyon").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // Rows are compared pairwise by their top edge, so ranks 1, 2 and 3 must appear strictly
        // top to bottom.
        assertTrue("rows not by rank: $tops", tops.zipWithNext().all { (a, b) -> a < b })
        // Paris SG comes before Marseille in the feed's rows, so with both at rank 2 only Paris
        // SG's row shows.
        compose.onNodeWithText("2. Marseille").assertDoesNotExist()
        // Back leads to the day's scores, where the same match is found again.
        compose.waitForText("Retour").performClick()
        compose.waitForText("Lyon 1 - 3 Monaco")
    }

    @Test fun aMatchBroadcastOnTwoChannelsAsksWhichOne() {
        // "Chaîne" names the catalogue's Chaîne Une (with catch-up) and Chaîne Deux.
        SportsFeedStub(JSONArray(), results = JSONArray().put(result("Lyon - Monaco", 17, "1-3").put("channel", "Chaîne"))).start()
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            compose.waitForText("Résultats sportifs").performClick()
            compose.waitForText("Scores du jour").performClick()
            // Clicking the channel on the match card asks which matching channel to open.
            compose.waitForText("Chaîne").performClick()
            compose.waitForText("Chaine Une")
            // The replay choice is offered here, for the channel with catch-up.
            compose.onNodeWithText("Replay du match").assertExists()
            compose.onNodeWithText("Chaine Deux").performClick()
            // The last watched state is stored per profile, so the active profile's id is read
            // from the same preferences the app writes.
            val profileId = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).getString("active_user_profile_id", null).orEmpty()
            // The chosen channel counts as opened once the profile's stored last stream is 102.
            compose.waitFor("the chosen channel never opened") { TvLastStateStore.load(app, profileId).streamId == "102" }
        }
    }
}
