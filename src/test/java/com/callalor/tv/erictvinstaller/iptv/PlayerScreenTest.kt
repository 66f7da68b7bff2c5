package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.DnsResponderStub
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import java.net.InetAddress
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

/** The player screen as a channel of the TV list opens it, on the streams the portal stub serves. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var dns: DnsResponderStub

    @Before
    fun startPortal() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(File("stubs/data/xtream/catalogue.json")).start()
        LiveEngineOverride.androidForNextLiveSession = false
        // The Android engine resolves the stream's host through the in-app resolver (its nodes are the DNS stub).
        dns = DnsResponderStub(mapOf("portal.xtream.example" to InetAddress.getAllByName("portal.xtream.example").toList())).start()
        val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
            .put("username", "demo").put("password", "demo-pass")
        app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString("xtream_profiles_json", JSONArray().put(playlist).toString())
            .putString("xtream_active_profile_id", "pl1").commit()
    }

    @After
    fun stopDns() = dns.close()

    // One journey: entering the player screen twice in one run finds the catalogue sync state of the first.
    @Test fun aChannelPlaysOnTheEngineItsPreferencePicksAndBackReturnsToTheList() {
        LivePlayerEnginePreference.setEnabled(app, true)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            openChannel("Chaîne Une")
            compose.waitForText("Infos").performClick()
            compose.waitForText("Moteur : Android (ExoPlayer, direct)")
            waitUntilGone("Chargement…")
            // While the player plays, the EPG download and the memory trims give way to it.
            assertTrue(PlaybackPriorityMode.isAnyPlaybackActive)
            // Back closes the open menu, then the player.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitUntilGone("Moteur : Android (ExoPlayer, direct)")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitUntilGone("Infos")
            compose.onNodeWithText("Chaîne Deux").assertExists()
            assertTrue(!PlaybackActivityGate.fullscreenPlaybackActive)
            assertTrue(!PlaybackPriorityMode.isAnyPlaybackActive)
        }
    }

    /** Chooser (sync on the first click, entry on the second), live TV, then the channel: the player shows. */
    private fun openChannel(name: String) {
        compose.waitForText("Profil 1").performClick()
        // The first click syncs; the tile enters home once clicked again after the sync.
        compose.waitFor("home never entered") {
            compose.onAllNodesWithText("TV en direct").fetchSemanticsNodes().isNotEmpty().also { entered ->
                if (!entered && compose.onAllNodesWithText("Profil 1").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Profil 1").performClick()
            }
        }
        compose.onNodeWithText("TV en direct").performClick()
        compose.waitForText(name).performClick()
        compose.waitForText("Infos")
        assertTrue(PlaybackActivityGate.fullscreenPlaybackActive)
    }

    private fun waitUntilGone(text: String) =
        compose.waitFor("« $text » still shown") { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
}
