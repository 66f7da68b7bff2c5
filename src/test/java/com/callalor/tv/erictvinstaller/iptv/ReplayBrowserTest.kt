package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.DnsResponderStub
import com.callalor.tv.stubs.XtreamPortalStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV section's replay page, opened by a past programme of the player's guide. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ReplayBrowserTest {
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

    @OptIn(ExperimentalTestApi::class)
    @Test fun theReplayPageListsTheChannelsDayAndPlaysAProgrammeFromItsStart() {
        ReplayPlayerEnginePreference.setEnabled(ApplicationProvider.getApplicationContext<Application>(), true)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            compose.openLiveChannel("Chaîne Une")
            compose.onNode(hasText("Guide") and hasClickAction()).performClick()
            val entry = hasText("Le magazine", substring = true) and hasClickAction()
            compose.waitFor("« Le magazine » not in the guide") { compose.onAllNodes(entry).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(entry).performClick()
            compose.waitFor("the guide's replay never played") { portal.catchupStarts.size == 1 }
            // Back leaves the player: the TV section shows the channel's replay page.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("Replay · Chaîne Une")
            compose.waitForText("1 programme")
            // The page opens on its latest day: Right enters its programmes, OK plays the focused one.
            compose.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
            compose.waitForIdle()
            compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
            compose.waitFor("the page's programme never played") { portal.catchupStarts.size == 2 }
            // From its start: the catch-up address starts at the minute before the programme's start.
            assertEquals(setOf(urlMinute(startMs - TimeshiftEdgePolicy.URL_PRE_MARGIN_MS)), portal.catchupStarts.toSet())
            compose.waitForText("Retour au direct")
        }
    }
}
