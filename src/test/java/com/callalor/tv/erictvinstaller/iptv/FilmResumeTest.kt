package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A film left at 42:00 offers « Reprendre à 42:00 », which opens the player on it, playing from there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class FilmResumeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun aFilmWithASavedPositionOffersToResumeIt() {
        seedDemoSubscription(app)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            val profileId = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).getString("active_user_profile_id", null).orEmpty()
            runBlocking {
                UserDatabase.get(app, profileId).userDao().upsertPlayback(
                    PlaybackEntity("vod:301", "VOD", 301, null, null, null, "Le Film (2020)", null, 2_520_000L, 6_600_000L, System.currentTimeMillis())
                )
            }
            compose.onNodeWithText("Films").performClick()
            compose.waitForText("Le Film (2020)", 60_000).performClick()
            compose.waitForText("Reprendre à 42:00").performClick()
            compose.waitForText("Infos")
            assertTrue(PlaybackActivityGate.fullscreenPlaybackActive)
            // The engine plays from the saved position (VLC sought once playing).
            compose.waitFor("the engine never reached 42:00") {
                liveVlcSessions.toList().any { (it.mediaPlayer?.time ?: 0L) >= 2_520_000L }
            }
            // The player shows the engine's time from there (read every 500 ms), still playing past the 5 s native probe.
            compose.waitFor("the player never showed 42:1x") {
                compose.mainClock.advanceTimeBy(500)
                compose.onAllNodes(hasText("42:1", substring = true) and !hasText("Reprendre", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
