/*
 * Exercises the application's start-up housekeeping through the version code stored in iptv_prefs.
 * The test sets that code one version behind and reruns onCreate. It then checks, through the
 * EricTV.Nettoyage log tag and the preferences, that the cleanup ran once and was skipped on the
 * next start.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The post-update housekeeping the application runs at its start. */
@RunWith(RobolectricTestRunner::class)
class UpdateHousekeepingTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun afterAnUpdateTheHousekeepingRunsOnceAndRecordsIt() {
        seedDemoSubscription(app)
        val prefs = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        // The test's own start found no version: a first install, recorded only.
        waitForLog("première installation")
        // With the recorded version one behind the build, the next start sees an update.
        prefs.edit().putInt("housekeeping_last_version_code", BuildConfig.VERSION_CODE - 1).commit()
        // onCreate is called directly on the running Application, standing for a second start in
        // the same process.
        app.onCreate()
        waitForLog("mise à jour ${BuildConfig.VERSION_CODE - 1} -> ${BuildConfig.VERSION_CODE}")
        waitForLog("nettoyage (")
        assertEquals(BuildConfig.VERSION_CODE, prefs.getInt("housekeeping_last_version_code", 0))
        assertTrue(prefs.getLong("housekeeping_last_run_at_ms", 0L) > 0L)
        assertTrue(prefs.getBoolean("live_pending_full_refresh_pl1", false))
        // Removing the flag and starting again shows that a run for an already cleaned version
        // does not set it anew.
        prefs.edit().remove("live_pending_full_refresh_pl1").commit()
        app.onCreate()
        waitForLog("version ${BuildConfig.VERSION_CODE} déjà nettoyée")
        assertFalse(prefs.contains("live_pending_full_refresh_pl1"))
    }

    private fun waitForLog(text: String) {
        val end = System.currentTimeMillis() + 30_000
        // Polls the captured logs every 50 ms for up to 30 s, since the housekeeping's messages
        // may arrive after onCreate returns.
        while (ShadowLog.getLogsForTag("EricTV.Nettoyage").none { text in it.msg }) {
            check(System.currentTimeMillis() < end) { "« $text » never logged" }
            Thread.sleep(50)
        }
    }
}
