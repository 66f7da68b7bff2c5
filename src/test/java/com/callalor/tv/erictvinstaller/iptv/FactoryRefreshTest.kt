/*
 * Runs the settings' reset ("Remettre l'application à neuf") and checks what it clears and
 * rebuilds. A preference key that no sync writes is planted first, so its removal can only come
 * from the reset. The test then confirms the reset in the UI and waits for its toast. Afterwards
 * it checks that the profile chooser is back, that the key is gone, and that the profile's
 * database is a new instance that already holds VOD streams again. Finally it enters the app once
 * more from the chooser.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** "Remettre l'application à neuf" of the settings' maintenance block. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class FactoryRefreshTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun factoryRefreshClearsTheCatalogueAndStartsAgainFromTheChooser() {
        seedDemoSubscription(app)
        val prefs = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app)
            // Kept before the reset so that the check below can prove that the database instance
            // was replaced.
            val database = AppDatabase.get(app, "pl1")
            // Catalogue state that no sync writes: only the reset removes it.
            prefs.edit().putLong("live_shrink_candidate_pl1", 1L).commit()
            compose.onNodeWithText("Paramètres").performClick()
            compose.waitForText("Remettre l'application à neuf").performClick()
            compose.waitForText("Oui, remettre à neuf").performClick()
            // Waits on the toast's text because the reset reports its end only through that toast;
            // it gets 120 s because the reset may reload the catalogue.
            compose.waitFor("the refresh never ends", 120_000) { ShadowToast.getTextOfLatestToast() == "Application remise à neuf." }
            // The screen starts again on the profile chooser.
            compose.waitForText("Profil 1")
            assertFalse(prefs.contains("live_shrink_candidate_pl1"))
            assertNotSame(database, AppDatabase.get(app, "pl1"))
            // The new database already holds VOD streams before the profile is entered again, so
            // the catalogue was loaded again after the wipe.
            assertTrue(runBlocking { AppDatabase.get(app, "pl1").iptvDao().countStreamsAnyState("VOD") } > 0)
            // Entering the app again from the chooser checks that the reset app can be used.
            compose.enterApp(app)
        }
    }
}
