/*
 * Plays a film's trailer from its detail page. The demo film is renamed to TMDB's work, and a TMDB
 * stub and a trailer proxy stub serve the videos and the resolved media address. In non-touch
 * mode, the test walks the focus with D-pad keys between the trailer thumbnail and the cast, then
 * presses OK on the thumbnail. It waits until the VLC shadow has been asked to play the proxy's
 * URI. Back must then leave fullscreen playback and show the detail again.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.callalor.tv.erictvinstaller.host.ShadowVlcMediaPlayer
import com.callalor.tv.stubs.TmdbStub
import com.callalor.tv.stubs.TrailerProxyStub
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A film's trailer strip (TMDB videos, trailer proxy stub): Down from it reaches the cast; OK on a thumbnail plays the resolved trailer, Back returns to the detail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class FilmTrailerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @OptIn(ExperimentalTestApi::class)
    @Test fun aFilmsTrailerThumbnailPlaysItsTrailer() {
        // Non-touch mode, so that the D-pad key presses below move the focus as they would from a
        // remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // The demo film under the title of TMDB's work 550, whose video is the trailer yt-le-film.
        val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())
        catalogue.getJSONArray("vod_streams").getJSONObject(0).put("name", "Le Grand Voyage (2020)")
        catalogue.getJSONObject("vod_info").getJSONObject("301").getJSONObject("info").put("name", "Le Grand Voyage")
        seedDemoSubscription(app, catalogue)
        TmdbStub(File("stubs/data/tmdb/tmdb.json")).start()
        // Resolves the trailer key from the TMDB videos into the playable media URI checked below.
        TrailerProxyStub(File("stubs/data/trailers/trailers.json")).start()
        // playedUris is shared by the shadow across tests, so it is cleared first and only this
        // test's playback is matched.
        ShadowVlcMediaPlayer.playedUris.clear()
        ActivityScenario.launch(IptvMainActivity::class.java).use { scenario ->
            compose.enterApp(app)
            compose.onNodeWithText("Films").performClick()
            compose.waitForText("Le Grand Voyage (2020)", 60_000).performClick()
            // Matches the thumbnail by its clickable node and a content description holding "bande
            // annonce 1".
            val thumbnail = hasClickAction() and hasContentDescription("bande annonce 1", substring = true)
            compose.waitFor("no trailer thumbnail") { compose.onAllNodes(thumbnail).fetchSemanticsNodes().isNotEmpty() }
            // From « Lecture » (focused on opening) Down reaches the thumbnail, Down again the cast, Up the thumbnail again.
            fun focusAfter(key: Key, node: SemanticsMatcher) {
                // The key goes in at the root and reaches the focused node, as a remote's key
                // would.
                compose.onRoot().performKeyInput { pressKey(key) }
                compose.waitFor("$key missed ${node.description}") { compose.onAllNodes(node and isFocused()).fetchSemanticsNodes().isNotEmpty() }
            }
            // Waits for the cast before walking the focus, so that the second Down has a cast card
            // to land on.
            compose.waitForText("Paul Durand")
            focusAfter(Key.DirectionDown, thumbnail)
            focusAfter(Key.DirectionDown, hasText("Paul Durand"))
            focusAfter(Key.DirectionUp, thumbnail)
            compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
            // The player plays the source the trailer proxy resolved for the key.
            compose.waitFor("the trailer never played") {
                ShadowVlcMediaPlayer.playedUris.any { it == "https://media.trailerproxy.example/files/yt-le-film.mkv" }
            }
            // "Infos" shows once the player screen is up, so Back below is sent to the player.
            compose.waitForText("Infos")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Both conditions are needed: the fullscreen flag off, and the thumbnail visible again
            // on the detail.
            compose.waitFor("Back did not return to the detail") { !PlaybackActivityGate.fullscreenPlaybackActive && compose.onAllNodes(thumbnail).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
