/*
 * Serves a past programme named "LES VOYAGEURS" from the portal stub and two works of that name
 * from a TMDB stub: a film with few votes and a series with many. It plays the programme from the
 * player's guide, then backs out to the replay page. The card must show the series' title. The two
 * titles differ only in case, so an exact text match tells which work was picked.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.DnsResponderStub
import com.callalor.tv.stubs.TmdbStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The replay page's programmes get their TMDB artwork: of the works named as the programme, the best rated. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ReplayArtworkTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var dns: DnsResponderStub
    /**
     * The start is two hours back, rounded down to a whole second, because catchupProgram writes
     * its timestamps in whole seconds.
     */
    private val startMs = (System.currentTimeMillis() - 2 * 3_600_000L) / 1000 * 1000

    @Before
    fun startStubs() {
        // Only the DNS stub is kept, so it can be closed after the test. The portal stub is not
        // read again.
        startPlayerPortalWithPastProgramme("LES VOYAGEURS", startMs).let { (_, d) -> dns = d }
        // A little-rated film and a well-rated series, both named as the programme.
        TmdbStub(JSONObject().put("api_key", "YOUR_TMDB_API_KEY")
            .put("movies", JSONArray().put(work(31, "Les voyageurs", 5.0, 12, 2.0)))
            .put("tv", JSONArray().put(work(32, "Les Voyageurs", 8.1, 900, 40.0)))).start()
    }

    /**
     * Builds one TMDB search result. Both works share a release date, so only their case and their
     * vote, vote-count and popularity scores set them apart.
     */
    private fun work(id: Int, title: String, vote: Double, votes: Int, popularity: Double) = JSONObject()
        .put("id", id).put("title", title).put("original_title", title).put("release_date", "2019-01-01")
        .put("vote_average", vote).put("vote_count", votes).put("popularity", popularity).put("poster_path", "/v$id.png")

    @After
    fun stopDns() = dns.close()

    @Test fun aReplayProgrammeShowsTheArtworkTheResolverPicks() {
        ReplayPlayerEnginePreference.setEnabled(ApplicationProvider.getApplicationContext<Application>(), true)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            compose.openLiveChannel("Chaîne Une")
            compose.onNode(hasText("Guide") and hasClickAction()).performClick()
            val entry = hasText("LES VOYAGEURS", substring = true) and hasClickAction()
            compose.waitFor("« LES VOYAGEURS » not in the guide") { compose.onAllNodes(entry).fetchSemanticsNodes().isNotEmpty() }
            // Playing the programme first is what opens the replay page once Back leaves the
            // player.
            compose.onNode(entry).performClick()
            compose.waitForText("Retour au direct")
            // Back from the player lands on the channel's replay page, where the programme's card
            // is shown.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("Replay · Chaîne Une")
            // The card shows the matched work's title: the series', the better scored.
            compose.waitForText("Les Voyageurs")
            // The match is exact, so the film's lower-case title must appear nowhere on the page.
            assertTrue(compose.onAllNodesWithText("Les voyageurs").fetchSemanticsNodes().isEmpty())
        }
    }
}
