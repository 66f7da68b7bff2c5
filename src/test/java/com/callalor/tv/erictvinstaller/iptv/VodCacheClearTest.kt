/*
 * Drives the settings screen's film and series cache clear end to end. After entering the app with
 * a seeded subscription, it checks that the catalogue database holds VOD rows and clicks through
 * Paramètres to the button. It then waits for the confirmation text and reads both the VOD and
 * SERIES counts back as zero.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** "Vider le cache films/séries" of the settings' maintenance block. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class VodCacheClearTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun clearingTheFilmCacheEmptiesIt() {
        seedDemoSubscription(app)
        val dao = AppDatabase.get(app, "pl1").iptvDao()
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            // The count is shown to be positive first, so the zeros below prove a clear and not a
            // catalogue that was empty from the start.
            assertTrue(runBlocking { dao.countStreamsAnyState("VOD") } > 0)
            compose.onNodeWithText("Paramètres").performClick()
            compose.waitForText("Vider le cache films/séries").performClick()
            compose.waitForText("Cache films et séries vidé.")
            // The counts are read only after the confirmation text has shown, so the clear has
            // reported its end before the database is checked.
            assertEquals(0, runBlocking { dao.countStreamsAnyState("VOD") })
            assertEquals(0, runBlocking { dao.countStreamsAnyState("SERIES") })
        }
    }
}
