/*
 * Runs XtreamRepository, XmlTvEpgStore and the app's worker scheduling against XtreamPortalStub,
 * which serves the catalogue loaded from stubs/data/xtream/catalogue.json. Before each test, the
 * stub is started and playlist "pl1" is saved as the active Xtream profile, and the repository
 * builds its API from those prefs. Several tests change the shared catalogue object after the stub
 * has started and then expect different answers, so they rely on the stub reading it on each
 * request. After each test the "pl1" database is purged.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.callalor.tv.erictvinstaller.EricTvInstallerApp
import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.XmlTvEpgStore
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Xtream catalogue, guide and background sync of the active playlist, against the portal stub. */
@RunWith(RobolectricTestRunner::class)
class XtreamSyncTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The path is relative, so it resolves against the working directory of the test run.
     */
    private val catalogue = JSONObject(File("stubs/data/xtream/catalogue.json").readText())

    @Before
    fun activePlaylist() {
        XtreamPortalStub(catalogue).start()
        val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
            .put("username", "demo").put("password", "demo-pass")
        ctx.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString("xtream_profiles_json", JSONArray().put(playlist).toString())
            .putString("xtream_active_profile_id", "pl1").commit()
    }

    @After
    fun dropCatalogue() = AppDatabase.purgeProfileDatabase(ctx, "pl1")

    @Test
    fun syncFillsTheCatalogueThenASecondSyncMerges() = runBlocking {
        val repo = XtreamRepository(ctx, "pl1")
        // The repository calls return pairs of (error, data); a null error means success.
        val (liveError, live) = repo.loadStreams(ContentType.LIVE, 1)
        assertNull(liveError)
        assertEquals(setOf("Chaîne Une", "Chaîne Deux"), live.map { it.stream.name }.toSet())
        assertEquals(listOf("FR | Radios"), repo.loadCategories(ContentType.RADIO).second.map { it.name })
        // A null from refreshCategory means the refresh succeeded. This first refresh stores the
        // original film, so the second one has something to mark inactive.
        assertNull(repo.refreshCategory(ContentType.VOD, 10))

        // The portal drops the film and adds another: the new one is active, the old one kept inactive.
        catalogue.put("vod_streams", JSONArray().put(JSONObject(catalogue.getJSONArray("vod_streams").getJSONObject(0).toString())
            .put("stream_id", 302).put("name", "Le Second Film")))
        assertNull(repo.refreshCategory(ContentType.VOD, 10))
        val dao = repo.room.dao
        // Only the active film is listed for category 10, while id 301 is still found below with
        // isActive false.
        assertEquals(listOf("Le Second Film"), dao.getStreamsByCategoryAll("VOD", 10).map { it.name })
        assertFalse(dao.getStreamsByIdsAnyState("VOD", listOf(301)).single().isActive)
    }

    @Test
    fun guideOfAChannelComesFromTheXmltv() = runBlocking {
        // The portal's timestamps are in seconds, not milliseconds.
        val now = System.currentTimeMillis() / 1000
        // Stream 101 gets a programme that started 10 minutes ago and ends in 20, followed by one
        // running from 20 to 25 minutes from now.
        catalogue.getJSONObject("epg").put("101", JSONArray()
            .put(JSONObject().put("title", "Le journal").put("start_timestamp", now - 600).put("stop_timestamp", now + 1200))
            .put(JSONObject().put("title", "La météo").put("start_timestamp", now + 1200).put("stop_timestamp", now + 1500)))
        val api = XtreamRepository(ctx, "pl1").buildApiFromPrefs()!!
        val store = XmlTvEpgStore(ctx)
        assertNull(store.syncFromPortal(api, "pl1"))
        assertTrue(store.reloadFromDisk("pl1"))
        // The two programmes come back in start order, within the limit of 5.
        assertEquals(listOf("Le journal", "La météo"), store.getProgramsForChannel("une.fr", "Chaîne Une", 5).map { it.title })
        // A channel without an EPG id is found by its name.
        assertEquals("Le journal", store.getCurrentProgram(null, "Chaîne Une")?.title)
        assertTrue(store.getProgramsForChannel("deux.fr", "Chaîne Deux", 5).isEmpty())
    }

    @Test
    fun aThrottledGuideIsNotAskedAgainDuringTheBackOff() = runBlocking {
        // put returns the same account object, so the test can later clear the flag through it.
        val account = catalogue.getJSONArray("accounts").getJSONObject(0).put("epg_rate_limited", true)
        val repo = XtreamRepository(ctx, "pl1")
        val now = System.currentTimeMillis()
        assertEquals("Serveur IPTV indisponible (HTTP 429).", repo.fetchProgramGuideEpg(101, now, now + 3_600_000L).first)
        account.put("epg_rate_limited", false)
        // The flag is off now and the window differs from the first call, yet the throttle message
        // is expected. The repository must therefore answer from its back-off without asking the
        // portal again.
        assertEquals("Guide TV temporairement limite par le serveur.", repo.fetchProgramGuideEpg(101, now, now + 7_200_000L).first)
    }

    @Test
    fun appStartEnqueuesTheSyncWorkers() {
        (ctx as EricTvInstallerApp).onCreate()
        val wm = WorkManager.getInstance(ctx)
        for (name in listOf("xtream_live_2h", "xtream_vod_daily", "xtream_series_daily", "xtream_periodic_xmltv")) {
            // Each unique work name must have exactly one entry after onCreate.
            assertEquals(name, 1, wm.getWorkInfosForUniqueWork(name).get().size)
        }
        // result.get() blocks until the cancellation is done.
        wm.cancelAllWork().result.get()
    }
}
