/*
 * Drives LauncherActivity under Robolectric against DnsAdminStub, which hands out a DNS command
 * per subscription and takes heartbeat reports. Results are read back from the installer
 * SharedPreferences and from the services the shadow application records as started. Each test
 * starts its own stub before launching the activity. The results arrive asynchronously, so each
 * test polls with waitFor.
 */
package com.callalor.tv.erictvinstaller

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.stubs.DnsAdminStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The launcher's foreground polling against the DNS admin stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class DnsRemoteCommandTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val installer get() = app.getSharedPreferences(DnsInstallerContract.PREFS_INSTALLER, Context.MODE_PRIVATE)

    /**
     * Checks cond every 50 ms for up to 15 s and fails with "timed out" after that. Each round
     * idles the main looper so that callbacks posted by background work are delivered.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test fun remoteCommandForTheSubscriptionStartsTheDnsService() {
        // sub-1 carries version 3 and provider "ericmax". The active profile written next is
        // sub-1, so that pair, not sub-2's, must be the one applied.
        DnsAdminStub(mapOf("sub-1" to (3 to "ericmax"), "sub-2" to (9 to DnsRegistry.PROVIDER_OFF))).start()
        app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit().putString("xtream_active_profile_id", "sub-1").commit()
        ActivityScenario.launch(LauncherActivity::class.java).use {
            // A nonzero sent-at time marks the command as handled. Only after that are the started
            // service and the pending version checked.
            waitFor { installer.getLong("dns_remote_sent_at_ms", 0L) > 0L }
            val started = shadowOf(app).nextStartedService
            assertEquals(DnsVpnService.ACTION_START, started.action)
            assertEquals("ericmax", started.getStringExtra(DnsVpnService.EXTRA_PROVIDER_ID))
            assertEquals(3, installer.getInt("dns_remote_pending_version", 0))
        }
    }

    @Test fun heartbeatReportsOnceAndBacksOffOnFailure() {
        // The heartbeat answers 503 so the first report fails. Reports are cleared so that only
        // this launch's reports are counted.
        val stub = DnsAdminStub(emptyMap(), heartbeatStatus = 503).start()
        stub.reports.clear()
        ActivityScenario.launch(LauncherActivity::class.java).use {
            waitFor { installer.getInt("dns_report_failure_count", 0) == 1 }
            assertEquals(1, stub.reports.size)
            assertTrue(installer.getLong("dns_report_next_attempt_ms", 0L) > System.currentTimeMillis())
            // Backing off: the next check sends nothing.
            stub.heartbeatStatus = 200
            // This call comes while the backoff window is still open. The 500 ms sleep leaves time
            // for a background send, so a count still at 1 shows the report was held back even
            // though the stub now answers 200.
            DnsRemoteCommand.reportStateIfChanged(app, false)
            Thread.sleep(500)
            assertEquals(1, stub.reports.size)
        }
    }
}
