/*
 * Drives the sports section from yesterday's results to a match replay, with a sports feed stub
 * holding one finished match and an Xtream portal stub whose catalogue gets catch-up programmes
 * around that match. The test launches IptvMainActivity and clicks through the section, the
 * previous day's results and the replay button. It then waits until the portal stub records a
 * catch-up request and checks the start it asked for. The portal and DNS stubs come from
 * startPlayerPortal and are kept in fields, so stopDns can close the DNS responder after the test.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.DnsResponderStub
import com.callalor.tv.stubs.SportsFeedStub
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Yesterday's results of the sports section: a finished match whose channel keeps catch-up opens its replay. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SportsReplayTest {
    /**
     * The empty rule launches no activity: the test launches IptvMainActivity itself through
     * ActivityScenario and drives it through this rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Assigned from startPlayerPortal inside the test; the portal records each catch-up start
     * asked of it.
     */
    private lateinit var portal: XtreamPortalStub
    private lateinit var dns: DnsResponderStub

    /**
     * Runs after the test body, so the responder assigned at the start of the test is closed even
     * when a later assertion fails.
     */
    @After
    fun stopDns() = dns.close()

    @Test fun aFinishedMatchWithCatchUpOpensItsReplay() {
        val paris = ZoneId.of("Europe/Paris")
        // Yesterday at 21:00 in Paris time, computed in that zone so the day does not follow the
        // JVM's default zone; the feed receives it as an ISO offset date-time string.
        val kickOff = LocalDate.now(paris).minusDays(1).atTime(21, 0).atZone(paris)
        val startMs = kickOff.toInstant().toEpochMilli()
        SportsFeedStub(JSONArray(), results = JSONArray().put(JSONObject()
            .put("title", "Paris SG - Marseille").put("start", kickOff.toOffsetDateTime().toString()).put("sport", "Football")
            .put("competition", "Ligue 1").put("channel", "Chaîne Une").put("home", "Paris SG").put("away", "Marseille").put("score", "2-1"))
        ).start()
        // The match in the channel's catch-up (a pre-match show before it).
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        // Puts two programmes under EPG key 101: a pre-match show from one hour (3_600_000 ms)
        // before kick-off up to kick-off, then the match from kick-off to two hours after, e.g.
        // 20:00–21:00 then 21:00–23:00 Paris time.
        catalogue.getJSONObject("epg").put("101", JSONArray()
            .put(catchupProgram("p0", "Avant-match", startMs - 3_600_000L, startMs))
            .put(catchupProgram("p1", "Paris SG - Marseille", startMs, startMs + 2 * 3_600_000L)))
        // The destructured pair fills both lateinit fields; stopDns needs dns to be set by this
        // point.
        startPlayerPortal(catalogue).let { (p, d) -> portal = p; dns = d }
        ReplayPlayerEnginePreference.setEnabled(ApplicationProvider.getApplicationContext<Application>(), true)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(ApplicationProvider.getApplicationContext<Application>())
            compose.waitForText("Résultats sportifs").performClick()
            compose.waitForText("Résultats d'hier").performClick()
            // The card joins home, score and away, so the feed's "2-1" shows as "2 - 1" between
            // the teams.
            compose.waitForText("Paris SG 2 - 1 Marseille")
            compose.waitForText("Revoir le match").performClick()
            // The catch-up stream of the match's programme, from its start (less the URL margin).
            compose.waitFor("no catch-up stream asked") { portal.catchupStarts.isNotEmpty() }
            // Every catch-up start asked must be the one value built from the match start less
            // URL_PRE_MARGIN_MS. A request for the pre-match show, one hour earlier, fails the
            // check, while repeated requests for the same start collapse in toSet.
            assertEquals(setOf(urlMinute(startMs - TimeshiftEdgePolicy.URL_PRE_MARGIN_MS)), portal.catchupStarts.toSet())
        }
    }
}
