package com.callalor.tv.erictvinstaller.iptv

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Cached TMDB artwork is reused only for the entry's own work: artwork whose year contradicts the
 * entry is looked up again and replaced in the cache.
 */
@RunWith(RobolectricTestRunner::class)
class PosterArtworkTest {
    @Test fun artworkOfAnotherYearIsResolvedAgain() = runBlocking {
        val cache = CatalogArtworkCache.getInstance(ApplicationProvider.getApplicationContext())
        val lookups = mutableListOf<String>()
        val actions = AppRootPosterActions(
            catalogArtworkCache = cache,
            artworkScopeKey = { "scope-a" },
            scope = CoroutineScope(Dispatchers.Unconfined),
            catalogDao = { null },
            isPlaybackActive = { false },
            resolveCatalogTmdbHit = { kind, rawTitle, _, _ ->
                lookups += "$kind/$rawTitle"
                TmdbClient.TmdbSearchHit(id = 77, title = "Dune", year = "2021", mediaType = "movie", backdropUrl = "https://img/dune2021.jpg")
            }
        )
        val entry = PosterEntry(id = 5, title = "Dune", url = "", contentType = ContentType.VOD, year = "2021")
        cache.put("scope-a", "VOD", 5, tmdbId = 41, mediaType = "movie", backdropUrl = "https://img/dune1984.jpg", yearLabel = "1984")

        assertEquals("https://img/dune2021.jpg", actions.resolveAndPersistCatalogArtwork(ContentType.VOD, 5, entry)?.backdropUrl)
        assertEquals(listOf("movie/Dune"), lookups)
        assertEquals(77, actions.cachedCatalogArtwork(ContentType.VOD, 5)?.tmdbId)

        // The matching artwork now in the cache is used as it is, with no new lookup.
        assertEquals(77, actions.resolveAndPersistCatalogArtwork(ContentType.VOD, 5, entry)?.tmdbId)
        assertEquals(1, lookups.size)
        assertEquals("https://img/dune2021.jpg", actions.mergePosterCaches(entry, null, actions.cachedCatalogArtwork(ContentType.VOD, 5)).backdropUrl)
    }
}
