package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.DnsResponderStub
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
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

/** A programme still on air, replayed from the player's guide: seeks stop short of the live edge. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TimeshiftEdgeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var portal: XtreamPortalStub
    private lateinit var dns: DnsResponderStub
    private val startMs = (System.currentTimeMillis() - 20_000L) / 1000 * 1000

    @Before
    fun startPortal() {
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        catalogue.getJSONObject("epg").put("101", JSONArray().put(catchupProgram("p2", "Le direct", startMs, startMs + 3_600_000L)))
        startPlayerPortal(catalogue).let { (p, d) -> portal = p; dns = d }
    }

    @After
    fun stopDns() = dns.close()

    @Test fun seekingPastTheLiveEdgeIsHeldBack() {
        // The Android engine fetches the catch-up stream (LibVLC's native player is a stand-in here).
        ReplayPlayerEnginePreference.setEnabled(ApplicationProvider.getApplicationContext<Application>(), true)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.openLiveChannel("Chaîne Une")
            compose.onNodeWithText("Guide").performClick()
            // The guide menu's entry (the mini guide and the channel rows behind the player show it too, sometimes first).
            val entry = hasText("Le direct", substring = true) and hasClickAction() and !hasText("Chaîne", substring = true)
            compose.waitFor("« Le direct » not in the guide") { compose.onAllNodes(entry).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(entry).performClick()
            compose.waitForText("Retour au direct")
            compose.waitFor("no catch-up stream asked") { portal.catchupStarts.isNotEmpty() }
            // Steps of +30 s through the programme reach the live edge: the last one is held at the
            // edge guard, and the stream it opens starts before that.
            var held = false
            var steps = 0
            while (!held) {
                check(++steps < 20) { "the live edge never held a seek" }
                compose.onNodeWithText("+30 s").performClick()
                // The seek is committed after its debounce (a new address only past the URL's minute).
                val until = System.currentTimeMillis() + 1_500
                compose.waitFor("seek") {
                    compose.onAllNodesWithText("Limite du différé").fetchSemanticsNodes().isNotEmpty().also { held = it } ||
                        System.currentTimeMillis() > until
                }
            }
            // The held seek's stream, if it needs a new address, comes after its debounce.
            val until = System.currentTimeMillis() + 1_500
            compose.waitFor("held seek") { System.currentTimeMillis() > until }
            assertTrue(portal.catchupStarts.last() <= urlMinute(System.currentTimeMillis() - TimeshiftEdgePolicy.EXTEND_LIVE_EDGE_GUARD_MS))
        }
    }
}
