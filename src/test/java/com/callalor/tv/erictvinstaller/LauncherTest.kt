/*
 * Checks LauncherActivity, EricTvInstallerApp and the services the manifest declares, each driven
 * the way the system would drive it. Tests launch the activity through ActivityScenario and find
 * its Compose nodes through the empty compose rule. Services are created with
 * Robolectric.setupService and fed events by hand. Results show up in the intents the shadow
 * application records, in SharedPreferences and in the caches the app holds. Work that finishes
 * off the test thread is awaited with waitFor, which only sleeps and does not idle the looper.
 */
package com.callalor.tv.erictvinstaller

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onChild
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import com.callalor.tv.erictvinstaller.iptv.CategoryPreviewCache
import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.SeriesCountsCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The launcher, the application class and the system hooks as the manifest joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class LauncherTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun launcherIsTheEntryAndOpensTheInstaller() {
        // The manifest's launch intent must resolve to LauncherActivity, not MainActivity.
        assertEquals(LauncherActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        ActivityScenario.launch(LauncherActivity::class.java).use { scenario ->
            // Not a Play Store build: the launcher shows instead of opening the player.
            scenario.onActivity { assertTrue(!it.isFinishing) }
            compose.onNodeWithText("Installateur").performClick()
            // The "Installateur" tile starts MainActivity.
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test fun formulerBadgeShowsAfterAListenerEvent() {
        ActivityScenario.launch(LauncherActivity::class.java).use {
            compose.onNodeWithTag("pill_badge").assertDoesNotExist()
            // Two active notifications are added, one from each package, before the listener is
            // told something was posted.
            val listener = Robolectric.setupService(FormulerUpdateNotificationListener::class.java)
            shadowOf(listener).addActiveNotification("tv.formuler.real.upgrade", 1, notification("Mise à jour du système disponible"))
            shadowOf(listener).addActiveNotification("tv.formuler.mol3.real", 2, notification("Nouvelle version"))
            // A null argument still gives a count of 2, because the badge follows the active
            // notifications added above.
            listener.onNotificationPosted(null)
            compose.waitUntil(5_000) { compose.onAllNodesWithTag("pill_badge").fetchSemanticsNodes().isNotEmpty() }
            // The badge's child text is the count of the two notifications.
            compose.onNodeWithTag("pill_badge").onChild().assertTextEquals("2")
        }
    }

    @Test fun dnsChipStartsTheVpnAndGuidesAForeignPrivateDns() {
        // VPN mode makes the chip go through the VpnService path.
        DnsResolverMode.writeMode(app, "vpn")
        ActivityScenario.launch(LauncherActivity::class.java).use { scenario ->
            compose.onNodeWithText("DNS : inactif").performClick()
            // The system's VPN consent comes first; the service starts once it is given.
            scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, null) }
            // The start is recorded only after the consent result above, together with the enabled
            // flag.
            val start = shadowOf(app).nextStartedService
            assertEquals(DnsVpnService.ACTION_START, start.action)
            assertTrue(app.getSharedPreferences(DnsInstallerContract.PREFS_INSTALLER, Context.MODE_PRIVATE).getBoolean(DnsInstallerContract.KEY_DNS_ENABLED, false))

            // Private DNS in hostname mode with a specifier the app does not use. The status
            // broadcast makes the chip refresh and show "réglage à faire".
            Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
            Settings.Global.putString(app.contentResolver, "private_dns_specifier", "dns.other.example.")
            app.sendBroadcast(Intent(DnsVpnService.ACTION_STATUS_CHANGED).putExtra(DnsVpnService.EXTRA_ACTIVE, true))
            compose.onNodeWithText("DNS : réglage à faire").performClick()
            compose.onNodeWithText(PrivateDnsGuidance.BUTTON).performClick()
            // The guidance button opens the TV settings app so the user can change Private DNS.
            assertEquals("com.android.tv.settings", shadowOf(app).nextStartedActivity.component!!.packageName)
        }
    }

    @Test fun homeOverrideRelaunchesTheLauncherOnlyWhenNotPaused() {
        HomeOverrideConfig.setCompatEnabled(app, true)
        val service = Robolectric.setupService(HomeOverrideAccessibilityService::class.java)
        // Runs one second of pending main-looper work so the service's delayed setup is done
        // before the event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A window change from the stock TV launcher is what triggers the relaunch.
        service.onAccessibilityEvent(stockLauncherWindow())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, started.component!!.className)
        // The start comes from a service, so it must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Pausing for 60 s puts the next event inside the pause window, so no activity starts.
        HomeOverrideConfig.pauseOverride(app, 60_000L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        service.onAccessibilityEvent(stockLauncherWindow())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun appRunsItsStartupOneShotsOnce() {
        assertTrue(app is EricTvInstallerApp)
        val housekeeping = app.getSharedPreferences("storage_housekeeper", Context.MODE_PRIVATE)
        // The startup one-shots run asynchronously. The housekeeper recording version code 3494
        // and the trailer purge flag show that both have run.
        waitFor { housekeeping.getLong("last_version_code", -1L) == 3494L }
        waitFor { app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).getBoolean("trailer_cache_purged", false) }
        SeriesCountsCache.putForActive(7, 3, 30)
        assertEquals(3, SeriesCountsCache.getForActive(7)?.seasons)
        // The image loader is lazy: nothing exists until the first Coil.imageLoader call. After
        // that, the app and Coil return the same instance every time.
        assertNull((app as EricTvInstallerApp).peekCreatedImageLoader())
        assertSame(Coil.imageLoader(app), (app as EricTvInstallerApp).peekCreatedImageLoader())
        assertSame(Coil.imageLoader(app), Coil.imageLoader(app))
    }

    @Test fun appTrimCallbackRunsTheMemoryTrim() {
        val previews = CategoryPreviewCache.getInstance(app)
        previews.putPreview(ContentType.VOD, 4, "Films", emptyList())
        assertNotNull(previews.getPreview(ContentType.VOD, 4))
        // TRIM_MEMORY_COMPLETE must empty the category preview cache. waitFor allows for the trim
        // finishing asynchronously.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        waitFor { previews.getPreview(ContentType.VOD, 4) == null }
    }

    private fun notification(title: String) =
        Notification.Builder(app, "updates").setContentTitle(title).build()

    /**
     * An event whose package is the stock TV launcher, the trigger the home override watches for.
     */
    private fun stockLauncherWindow() = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
        packageName = "com.google.android.tvlauncher"
    }

    /**
     * Polls every 20 ms for up to 5 s. Unlike the other files' helpers, it never idles the main
     * looper.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
