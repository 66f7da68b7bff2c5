package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The home built from the local catalogue is cached per profile and subscription; it counts as
 * complete (no preparation overlay on entering the app) once the catalogue gives its latest-added rows.
 */
@RunWith(RobolectricTestRunner::class)
class HomeEngineTest {
    private fun stream(type: String, id: Int, name: String) = StreamEntity(
        type = type, id = id, categoryId = 1, name = name, icon = null, epgChannelId = null,
        containerExtension = null, streamType = null, hasCatchup = false, catchupDays = null, sortOrder = 0,
        year = null, plot = null, rating = null, genre = null, cast = null, director = null,
        isActive = true, updatedAtMs = 1000L, serverAddedAtMs = 5000L,
    )

    @Test fun cachedHomeIsCompleteOnceTheCatalogueGivesItsLatestRows() = runBlocking {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val prefs = ctx.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        val dao = AppDatabase.get(ctx, "pl1").iptvDao()
        val scope = "Maison__pl1"
        val favorites = listOf(FavoriteEntity("vod:42", "VOD", 42, "Le Film", null, null, 10L))

        // Only a live channel so far: the recent-live row alone does not make the home complete.
        dao.upsertStreams(listOf(stream("LIVE", 5, "Info 24")))
        RecentlyPlayedStore.push(prefs, "p1", ContentType.LIVE, 5, "pl1")
        val liveOnly = HomeEngine.buildFast(prefs, "p1", "pl1", favorites, emptyList(), dao)
        assertEquals(listOf("recent_live"), liveOnly.map { it.key })
        HomeEngine.persistHomeSections(prefs, "p1", scope, liveOnly)
        assertFalse(HomeEngine.hasCompleteHomeEnvironment(HomeEngine.readCachedHomeSections(prefs, "p1", scope)))

        // The film arrives with the catalogue: favourite row, latest row (marked favourite), complete.
        dao.upsertStreams(listOf(stream("VOD", 42, "Le Film")))
        val home = HomeEngine.buildFast(prefs, "p1", "pl1", favorites, emptyList(), dao)
        assertEquals(listOf("favorites_vod", "recent_live", "latest_vod"), home.map { it.key })
        assertTrue(home.last().items.single().isFavorite)
        HomeEngine.persistHomeSections(prefs, "p1", scope, home)
        HomeEngine.clearMemoryCaches()
        val cached = HomeEngine.readCachedHomeSections(prefs, "p1", scope)
        assertEquals(home, cached)
        assertTrue(HomeEngine.hasCompleteHomeEnvironment(cached))
        assertTrue(HomeEngine.readCachedHomeSections(prefs, "p2", scope).isEmpty())
        AppDatabase.purgeProfileDatabase(ctx, "pl1")
    }
}
