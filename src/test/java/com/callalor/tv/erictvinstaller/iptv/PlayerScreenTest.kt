package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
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
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            openChannel("Chaîne Une")
            // Up from the player's menu row stays in it: the list under the player takes no focus.
            compose.waitForFocusOn("Audio")
            compose.press(scenario, KeyEvent.KEYCODE_DPAD_UP)
            compose.waitForFocusOn("Audio")
            compose.waitForText("Infos").performClick()
            compose.waitForText("Moteur : Android (ExoPlayer, direct)")
            waitUntilGone("Chargement…")
            // While the player plays, the EPG download and the memory trims give way to it.
            assertTrue(PlaybackPriorityMode.isAnyPlaybackActive)
            // Ch- plays the previous channel of the list (the first) and the focus stays in the player: Back closes
            // the open menu, then the player.
            val profileId = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).getString("active_user_profile_id", null).orEmpty()
            compose.press(scenario, KeyEvent.KEYCODE_CHANNEL_DOWN)
            compose.waitFor("Ch- never plays the previous channel") { TvLastStateStore.load(app, profileId).streamId == "102" }
            compose.press(scenario, KeyEvent.KEYCODE_BACK)
            waitUntilGone("Moteur : Android (ExoPlayer, direct)")
            compose.press(scenario, KeyEvent.KEYCODE_BACK)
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
