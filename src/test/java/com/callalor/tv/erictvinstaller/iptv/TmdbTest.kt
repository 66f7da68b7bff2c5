/*
 * Runs TmdbClient's searches, person lookup and work lookup, and the age-rating scan, against a
 * local TMDB stub fed from stubs/data/tmdb/. Most tests check the client's return values directly.
 * The scan writes into a profile database, so those tests poll that database while the scan runs
 * in the background. The stub's request log lets tests count calls, which shows retries and
 * caching. Each database test uses its own profile name and purges it at the end.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.PlatformAnalysisEntity
import com.callalor.tv.erictvinstaller.iptv.db.StreamMatchRow
import com.callalor.tv.stubs.TmdbStub
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The TMDB client against the TMDB stub serving stubs/data/tmdb/ (the code's placeholder key). */
@RunWith(RobolectricTestRunner::class)
class TmdbTest {
    private val key = "YOUR_TMDB_API_KEY"
    private lateinit var stub: TmdbStub

    @Before
    fun startTmdb() {
        // start() returns the stub itself, so its request log (stub.requests) stays readable by
        // the tests that count calls.
        stub = TmdbStub(File("stubs/data/tmdb/tmdb.json")).start()
    }

    @Test
    fun catalogueTitleMatchedToItsWorkGetsItsPoster() = runBlocking {
        val catalogue = CatalogTitleIndex.build(
            listOf(
                StreamMatchRow(300, "Le Grand Voyage (2020)", null, "mp4", null),
                StreamMatchRow(301, "Le Grand Voyage (2020) FHD", null, "mkv", null),
                StreamMatchRow(302, "Le Grand Voyage (1994)", null, "mp4", null),
            )
        )
        val hit = TmdbClient.searchMovieHits(key, "grand voyage", limit = 1, year = "2020").single()
        // Both the localized and the original title are offered to the index, and the hit's year
        // string becomes an Int (toInt throws on a non-numeric year).
        val match = catalogue.findBestAmongWorks(listOfNotNull(hit.title, hit.originalTitle), hit.year?.toInt())
        // Row 302 is excluded by its 1994 year. Of the two 2020 rows, the test pins the FHD mkv
        // row 301 rather than 300.
        assertEquals(301, match?.id)
        assertEquals("https://image.tmdb.org/t/p/w342/le-film.png", hit.posterUrl)
        // The poster is fetched through the client's own OkHttp instance, and the bytes must equal
        // the stub's image file exactly.
        val poster = TmdbClient.client.newCall(Request.Builder().url(hit.posterUrl!!).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(File("stubs/data/tmdb/images/le-film.png").readBytes(), poster)
    }

    @Test
    fun personSheetListsTheCredits() = runBlocking {
        // The lowercase query must still find the person; !! fails the test if nothing comes back.
        val person = TmdbClient.fetchPersonDetails(key, null, "claire martin")!!
        assertEquals(7001, person.id)
        assertEquals("Réalisatrice et actrice française.", person.biography)
        // Compared as sets, so the order of knownFor does not matter.
        assertEquals(setOf("Le Grand Voyage" to "Director", "La Série" to "Jeanne"), person.knownFor.map { it.title to it.role }.toSet())
        // A one-word name is not searched unless asked for.
        assertNull(TmdbClient.fetchPersonDetails(key, null, "Claire", requireFullNameMatch = true))
    }

    @Test
    fun ageRatingScanMarksAnAdultTitle() = runBlocking {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        // A profile database of its own, purged at the end of the test.
        val dao = AppDatabase.get(ctx, "p-age").iptvDao()
        dao.upsertPlatformAnalysis(PlatformAnalysisEntity("VOD", 31, 10, 666, "Nuit Interdite", null, null, 0L, 0L))
        // The scan runs in the background on IO while the test polls for its result.
        val scan = launch(Dispatchers.IO) { runAgeRatingScan(dao, key) }
        val rating = withTimeout(20_000) {
            var rows = dao.getAgeRatings("VOD")
            // Polls every 100 ms; withTimeout throws if no rating row appears within 20 s.
            while (rows.isEmpty()) { delay(100); rows = dao.getAgeRatings("VOD") }
            rows.single()
        }
        // The scan is cancelled because the test never waits for it to finish on its own.
        scan.cancel()
        assertEquals(31, rating.streamId)
        // The stored certification is checked through its display label, which must normalize to
        // "18+".
        assertEquals("18+", normalizeStoredCertificationDisplayLabel(rating.certification))
        AppDatabase.purgeProfileDatabase(ctx, "p-age")
    }

    @Test
    fun aRefusedRatingLookupLeavesTheTitlePending() = runBlocking {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val dao = AppDatabase.get(ctx, "p-age-refused").iptvDao()
        dao.upsertPlatformAnalysis(PlatformAnalysisEntity("VOD", 31, 10, 666, "Nuit Interdite", null, null, 0L, 0L))
        val scan = launch(Dispatchers.IO) { runAgeRatingScan(dao, "wrong") }
        // The lookup and its one retry are refused; no empty rating is stored for the title.
        withTimeout(20_000) { while (stub.requests.count { it == "movie/666/release_dates" } < 2) delay(100) }
        // The extra half second leaves room for anything the scan might store after the second
        // refusal, before the empty check.
        delay(500)
        scan.cancel()
        assertTrue(dao.getAgeRatings("VOD").isEmpty())
        AppDatabase.purgeProfileDatabase(ctx, "p-age-refused")
    }

    @Test
    fun missingWorkIsCachedAsAMiss() = runBlocking {
        val first = TmdbClient.fetchWorkHit(key, 4040, "movie")
        assertNull(first.hit)
        assertFalse(first.transientFailure)
        assertNull(TmdbClient.fetchWorkHit(key, 4040, "movie").hit)
        // The second lookup of 4040 is answered from the cache: the stub saw only one request for
        // it.
        assertEquals(1, stub.requests.count { it == "movie/4040" })
        // A refused key is transient: not cached.
        assertTrue(TmdbClient.fetchWorkHit("wrong", 4041, "movie").transientFailure)
        // The cache key is type|id|language. No entry for 4041 means the refused lookup was not
        // stored.
        assertEquals(null, TmdbClient.workHitCache["movie|4041|fr-FR"])
    }
}
