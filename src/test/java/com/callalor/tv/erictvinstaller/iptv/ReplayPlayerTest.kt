package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.callalor.tv.stubs.DnsResponderStub
import com.callalor.tv.stubs.XtreamPortalStub
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Replay from the player's Replay menu, on the catch-up streams the portal stub serves for its EPG. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ReplayPlayerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var portal: XtreamPortalStub
    private lateinit var dns: DnsResponderStub
    // A programme that ended an hour ago.
    private val startMs = (System.currentTimeMillis() - 2 * 3_600_000L) / 1000 * 1000

    @Before
    fun startPortal() {
        startPlayerPortalWithPastProgramme("Le magazine", startMs).let { (p, d) -> portal = p; dns = d }
    }

    @After
    fun stopDns() = dns.close()

    // One journey (one entry into the player per run): the replay, then the return to live.
    @Test fun aPastProgrammePlaysFromItsStartAndReturnToLiveEndsTheReplay() {
        // The Android engine fetches the catch-up stream (LibVLC's native player is a stand-in here).
        ReplayPlayerEnginePreference.setEnabled(ApplicationProvider.getApplicationContext<Application>(), true)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            compose.openLiveChannel("Chaîne Une")
            // Right from « Audio » to « Replay », OK: the menu's first row is the past programme, OK plays it.
            compose.waitForFocusOn("Audio")
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
            compose.waitForFocusOn("Replay")
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            compose.waitForFocusOn("Le magazine", substring = true)
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            compose.waitForText("Le magazine")
            // The catch-up address starts at the minute before the programme's start (the URL margin).
            compose.waitFor("no catch-up stream asked") { portal.catchupStarts.isNotEmpty() }
            assertEquals(setOf(urlMinute(startMs - TimeshiftEdgePolicy.URL_PRE_MARGIN_MS)), portal.catchupStarts.toSet())

            // Up from the menu row to the replay chips, Right to « Retour au direct », OK.
            compose.waitForFocusOn("Audio")
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
            compose.waitForFocusOn("Retour au direct")
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            // Live again: no replay controls, the channel's title on the player over its row in the list.
            compose.waitFor("replay controls still shown") { compose.onAllNodesWithText("Retour au direct").fetchSemanticsNodes().isEmpty() }
            compose.waitFor("the channel is not played live") { compose.onAllNodesWithText("Chaîne Une").fetchSemanticsNodes().size == 2 }
        }
    }
}

/** An EPG entry of the portal stub's catalogue, with its archive. */
internal fun catchupProgram(id: String, title: String, startMs: Long, stopMs: Long): JSONObject = JSONObject()
    .put("id", id).put("title", title).put("description", "").put("has_archive", 1)
    .put("start_timestamp", (startMs / 1000).toString()).put("stop_timestamp", (stopMs / 1000).toString())

/** A catch-up address's start minute, as the stub receives it (the portal's wall time). */
internal fun urlMinute(ms: Long): String = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT).format(ms)
