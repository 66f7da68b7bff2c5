package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.DnsResponderStub
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The portal stub on [catalogue] with the stub's media, the DNS stub the Android engine resolves it
 * through, and the portal saved as the active subscription. One journey into the player per test
 * class: a second one in the same run finds the catalogue sync state of the first.
 */
internal fun startPlayerPortal(catalogue: JSONObject): Pair<XtreamPortalStub, DnsResponderStub> {
    AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
    val portal = XtreamPortalStub(catalogue, File("stubs/data/xtream/media")).start()
    LiveEngineOverride.androidForNextLiveSession = false
    val dns = DnsResponderStub(mapOf("portal.xtream.example" to InetAddress.getAllByName("portal.xtream.example").toList())).start()
    val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
        .put("username", "demo").put("password", "demo-pass")
    ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
        .putString("xtream_profiles_json", JSONArray().put(playlist).toString())
        .putString("xtream_active_profile_id", "pl1").commit()
    return portal to dns
}

/** [startPlayerPortal] on the demo catalogue, channel 101 holding one past programme [title] with catch-up, an hour from [startMs]. */
internal fun startPlayerPortalWithPastProgramme(title: String, startMs: Long): Pair<XtreamPortalStub, DnsResponderStub> {
    val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
    catalogue.getJSONObject("epg").put("101", JSONArray().put(catchupProgram("p1", title, startMs, startMs + 3_600_000L)))
    return startPlayerPortal(catalogue)
}

/** The player's Replay menu (the channel rows behind it mark their replay too), then [title] in its list. */
internal fun ComposeTestRule.openReplayOf(title: String) {
    onNode(hasText("Replay") and !hasText("Chaîne", substring = true)).performClick()
    waitFor("« $title » not in the replay list") { onAllNodesWithText(title, substring = true).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(title, substring = true).performClick()
}

/** Chooser (sync on the first click, entry on the second), live TV, then the channel [name]: the player shows. */
internal fun ComposeTestRule.openLiveChannel(name: String) {
    waitForText("Profil 1").performClick()
    waitFor("home never entered") {
        onAllNodesWithText("TV en direct").fetchSemanticsNodes().isNotEmpty().also { entered ->
            if (!entered && onAllNodesWithText("Profil 1").fetchSemanticsNodes().isNotEmpty()) onNodeWithText("Profil 1").performClick()
        }
    }
    onNodeWithText("TV en direct").performClick()
    waitForText(name).performClick()
    waitForText("Infos")
}

/**
 * OK on the focused play button, as the remote does; the player plays 5 minutes (its time text, read as the
 * Compose clock advances, shows 5:0x), then Back closes it.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.playFiveMinutesThenBack(scenario: ActivityScenario<IptvMainActivity>) {
    onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
    waitFor("nothing plays") { liveVlcSessions.toList().any { it.mediaPlayer?.isPlaying == true } }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
    waitFor("the player never showed 5:0x") {
        mainClock.advanceTimeBy(500)
        onAllNodes(hasText("5:0", substring = true) and !hasText("Reprendre", substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
}
