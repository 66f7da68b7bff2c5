/*
 * Tests the startup login with full catalogue sync, and the cached-catalogue check that decides
 * whether a later start may skip it. Before each test, leftover Room instances are closed and the
 * Xtream portal stub is started on the demo catalogue. A single active playlist "pl1" is also
 * saved in iptv_prefs. After each test pl1's database is purged, so every test begins with no
 * catalogue. The right password must give a full success, with the overlay's progress at 1 and the
 * check turning true. A wrong one must give a fatal error, no VOD error and no catalogue.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The startup login and full catalogue sync, and the cached-catalogue check that lets the next start skip it. */
@RunWith(RobolectricTestRunner::class)
class AppRootStartupSyncTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = ctx.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    /**
     * Written by the sync as it runs; the first test reads its Float part once the sync has
     * finished.
     */
    private val overlay = mutableStateOf<Pair<String, Float>?>(null)

    @Before
    fun activePlaylist() {
        AppDatabase.closeInactiveDatabases(null) // Room instances outlive a test in this JVM, its files don't
        XtreamPortalStub(JSONObject(File("stubs/data/xtream/catalogue.json").readText())).start()
        // Saved in the profiles-JSON form the app reads; its id "pl1" is also the active id and
        // the profile id passed to the repository and the sync.
        val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
            .put("username", "demo").put("password", "demo-pass")
        prefs.edit().putString("xtream_profiles_json", JSONArray().put(playlist).toString())
            .putString("xtream_active_profile_id", "pl1").commit()
    }

    @After
    fun dropCatalogue() = AppDatabase.purgeProfileDatabase(ctx, "pl1")

    @Test
    fun fullSyncMakesTheCatalogueUsableAtTheNextStart() = runBlocking {
        // No catalogue before the sync, so the true at the end can only come from the sync.
        assertFalse(appRootHasCachedStartupCatalog(ctx, prefs, "pl1"))
        val api = XtreamApi("https://portal.xtream.example", "demo", "demo-pass", "EricTV/1.0 (AndroidTV)")
        val result = AppRootXtreamStartupSync(overlay).runFullLoginAndSyncSafely(api, XtreamRepository(ctx, "pl1"), "pl1", "test")
        assertTrue(result.toString(), result.isFullSuccess)
        assertEquals(1f, overlay.value?.second)
        assertTrue(appRootHasCachedStartupCatalog(ctx, prefs, "pl1"))
    }

    @Test
    fun aRefusedLoginIsFatalAndLeavesNoCatalogue() = runBlocking {
        // Differs from the successful call only by its password.
        val api = XtreamApi("https://portal.xtream.example", "demo", "wrong", "EricTV/1.0 (AndroidTV)")
        val result = AppRootXtreamStartupSync(overlay).runFullLoginAndSyncSafely(api, XtreamRepository(ctx, "pl1"), "pl1", "test")
        assertNotNull(result.fatalError)
        // The refusal is reported as fatal and not as a VOD failure.
        assertNull(result.vodError)
        assertFalse(appRootHasCachedStartupCatalog(ctx, prefs, "pl1"))
    }
}
