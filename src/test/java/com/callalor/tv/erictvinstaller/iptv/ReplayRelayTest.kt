package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.host.ShadowVlcMediaPlayer
import com.callalor.tv.stubs.DnsResponderStub
import com.callalor.tv.stubs.XtreamPortalStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A replay on VLC reads the catch-up through the local relay; one the relay can't fetch plays the direct address. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ReplayRelayTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var portal: XtreamPortalStub
    private lateinit var dns: DnsResponderStub
    private val startMs = (System.currentTimeMillis() - 2 * 3_600_000L) / 1000 * 1000

    @Before
    fun startPortal() {
        startPlayerPortalWithPastProgramme("Le magazine", startMs).let { (p, d) -> portal = p; dns = d }
    }

    @After
    fun stopDns() = dns.close()

    @Test fun aReplayWhoseRelayIsRefusedFallsBackToTheDirectCatchupStream() {
        ReplayPlayerEnginePreference.setEnabled(ApplicationProvider.getApplicationContext<Application>(), false)
        // The portal refuses the relay's request and its three retries.
        portal.refuseCatchupRequests.set(4)
        ShadowVlcMediaPlayer.playedUris.clear()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.openLiveChannel("Chaîne Une")
            compose.openReplayOf("Le magazine")
            // The fallback waits 120 ms on the composition's clock.
            compose.waitFor("the direct catch-up address never played") {
                compose.mainClock.advanceTimeBy(100)
                ShadowVlcMediaPlayer.playedUris.lastOrNull().orEmpty().contains("/streaming/timeshift.php")
            }
            // VLC read the relay first; every request of the relay was refused.
            assertTrue(ShadowVlcMediaPlayer.playedUris.any { it.startsWith("http://127.0.0.1:") })
            assertEquals(0, portal.refuseCatchupRequests.get())
            compose.waitForText("Retour au direct")
            assertTrue(compose.onAllNodesWithText("Chaîne indisponible").fetchSemanticsNodes().isEmpty())
        }
    }
}
