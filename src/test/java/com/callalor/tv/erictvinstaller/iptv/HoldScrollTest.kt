/*
 * Checks that holding Down in the TV channel list moves the focus row by row to the last channel,
 * and that this channel ends up as the only live preview. longCatalogue adds twelve channels so
 * the list is long enough to scroll. previewing reads the playing live sessions from the shared
 * liveVlcSessions list. The test first waits for the first channel's preview, then sends 41 Down
 * events sharing one down time, then a key up. It finally polls until exactly one preview plays
 * and its address holds "/101.".
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Down held in the TV list (repeated key downs) moves the focus row after row down to the last channel (the list is
 * sorted by name: "Canal 103" … "Canal 114", "Chaîne Deux", "Chaîne Une"), which is then previewed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HoldScrollTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The demo catalogue with twelve more channels (103..114) in "FR | Généralistes". */
    private fun longCatalogue(): JSONObject = JSONObject(File("stubs/data/xtream/catalogue.json").readText()).apply {
        val live = getJSONArray("live_streams")
        for (id in 103..114) {
            // Streams 103 to 114 go into category 1 under the names "Canal 103" to "Canal 114".
            // Sorted by name, they come before "Chaîne Deux" and "Chaîne Une", so the list starts
            // at Canal 103.
            live.put(JSONObject().put("num", id).put("name", "Canal $id").put("stream_type", "live").put("stream_id", id)
                .put("stream_icon", "").put("epg_channel_id", "").put("added", "1700000000").put("category_id", "1"))
        }
    }

    /**
     * The list is copied under its own lock, so sessions added or removed by the player while the
     * filter runs do not disturb it. Only sessions with hint mode "LIVE" that are playing count.
     * Each media's URI is read and the media is then released.
     */
    private fun previewing(): List<String> = synchronized(liveVlcSessions) { liveVlcSessions.toList() }
        .filter { it.contentTypeHintMode == "LIVE" && it.peekIsPlaying() }
        .mapNotNull { session -> session.mediaPlayer?.media?.let { media -> media.uri.toString().also { media.release() } } }

    @Test fun holdingDownScrollsToTheLastChannel() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        seedDemoSubscription(app, longCatalogue())
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            compose.enterApp(app)
            compose.onAllNodesWithText("TV en direct").onFirst().performClick()
            val first = hasText("Canal 103") and hasClickAction()
            // The && means focus is requested only once the Canal 103 row exists. The whole check
            // is retried until that row reports focus.
            compose.waitFor("the list never takes the focus") {
                compose.onAllNodes(first).fetchSemanticsNodes().isNotEmpty() &&
                    compose.onAllNodes(first).onFirst().performSemanticsAction(SemanticsActions.RequestFocus).let {
                        compose.onAllNodes(first and isFocused()).fetchSemanticsNodes().isNotEmpty()
                    }
            }
            // The hover and the preview start wait on the composition's clock.
            compose.waitFor("the first channel's preview never plays") {
                // Each try moves the composition clock 250 ms, so the hover and the delayed
                // preview start can fire.
                compose.mainClock.advanceTimeBy(250)
                previewing().any { it.contains("/103.") }
            }

            // Down held for two seconds: a first down, then the remote's repeats every 50 ms.
            val downAt = SystemClock.uptimeMillis()
            // Repeat 0 is the first press and 1 to 40 are its repeats, all with the same downAt,
            // as for a held key. Each step moves the main looper, the composition clock and real
            // time forward by 50 ms, so work timed on any of them can run between events.
            for (repeat in 0..40) {
                scenario.onActivity { it.dispatchKeyEvent(KeyEvent(downAt, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, repeat)) }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(50)
            }
            // The key up ends the hold, and the list stops at the row reached.
            scenario.onActivity { it.dispatchKeyEvent(KeyEvent(downAt, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0)) }

            compose.waitFor("the last channel is never previewed") {
                compose.mainClock.advanceTimeBy(250)
                // Exactly one playing session with "/101." (Chaîne Une, last by name) means the
                // previews of the rows passed on the way have stopped.
                previewing().let { it.size == 1 && it[0].contains("/101.") }
            }
        }
    }
}
