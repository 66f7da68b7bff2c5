/*
 * Runs XtreamApi against XtreamPortalStub, which is restarted from the catalogue file before each
 * test. The first test follows a login through categories, streams, URL building, film and series
 * details and catch-up listings, checking values taken from that file. The second shows that a
 * wrong password gives errors and empty lists.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** XtreamApi against the Xtream portal stub serving stubs/data/xtream/catalogue.json. */
@RunWith(RobolectricTestRunner::class)
class XtreamApiTest {
    /**
     * Every API instance and the expected live URL below are built on this prefix.
     */
    private val server = "https://portal.xtream.example"

    @Before
    fun startPortal() {
        XtreamPortalStub(File("stubs/data/xtream/catalogue.json")).start()
    }

    @Test
    fun loginThenCategoriesAndStreams() = runBlocking {
        val api = XtreamApi(server, "demo", "demo-pass", "EricMax")
        assertTrue(api.isValidCreds())
        val login = api.loginCheckResult()
        assertNull(login.error)
        assertEquals(1924988400000L, login.expiresAtMs)
        assertEquals(2, login.maxConnections)

        // The list calls return a pair of an error (null on success) and a list, destructured
        // here.
        val (catError, live) = api.getCategories(ContentType.LIVE)
        assertNull(catError)
        assertEquals(listOf("FR | Généralistes"), live.map { it.name })
        // RADIO categories are asked for as their own type, apart from LIVE. The file gives
        // exactly one, with id 2.
        assertEquals(listOf(2), api.getCategories(ContentType.RADIO).second.map { it.id })

        val (streamError, streams) = api.getStreams(ContentType.LIVE, 1)
        assertNull(streamError)
        assertEquals(listOf("Chaîne Une", "Chaîne Deux"), streams.map { it.name })
        assertTrue(streams.first().hasCatchup)
        // A live URL is server/live/username/password/streamId.extension, so the credentials sit
        // in the path.
        assertEquals("$server/live/demo/demo-pass/101.ts", api.buildLiveUrl(101, "ts"))

        val (vodError, film) = api.getVodInfo(301)
        assertNull(vodError)
        assertEquals(550, film?.tmdbId)
        // episodesBySeason maps a season number to its episodes. Season 1 of series 401 holds
        // episodes 5001 and 5002.
        val episodes = api.getSeriesDetails(401).second?.episodesBySeason?.get(1)
        assertEquals(listOf(5001, 5002), episodes?.map { it.id })
        assertEquals("Le journal", api.getCatchupPrograms(101).second.single().title)
    }

    @Test
    fun badPasswordIsRefused() = runBlocking {
        val api = XtreamApi(server, "demo", "wrong", "EricMax")
        assertNotNull(api.loginCheckResult().error)
        // On refusal the pair keeps its shape: an error and an empty list, not a null list.
        val (error, categories) = api.getCategories(ContentType.VOD)
        assertNotNull(error)
        assertTrue(categories.isEmpty())
        assertFalse(XtreamApi(server, "demo", "", "EricMax").isValidCreds())
    }
}
