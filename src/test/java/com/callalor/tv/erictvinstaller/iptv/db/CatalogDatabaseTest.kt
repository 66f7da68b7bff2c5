/*
 * Writes one VOD stream through the DAO of the catalogue database opened for profile "p-1" and
 * reads it back by key and by category. It then purges that profile's database so the file does
 * not reach later tests in the same run.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The per-profile catalogue database as AppDatabase.get opens it. */
@RunWith(RobolectricTestRunner::class)
class CatalogDatabaseTest {
    @Test fun catalogueStoresAndReadsAStream() = runBlocking {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val dao = AppDatabase.get(ctx, "p-1").iptvDao()
        val film = StreamEntity(
            type = "VOD", id = 42, categoryId = 3, name = "Le Film", icon = null, epgChannelId = null,
            containerExtension = "mkv", streamType = "movie", hasCatchup = false, catchupDays = null, sortOrder = 0,
            year = "2019", plot = null, rating = null, genre = null, cast = null, director = null,
            isActive = true, updatedAtMs = 1000L, sortTitleKey = "film",
        )
        dao.upsertStreams(listOf(film))
        // assertEquals compares with equals, so the row read back must equal the entity written.
        assertEquals(film, dao.getStreamById("VOD", 42))
        // The limit of 10 is above the single row, so it does not cut the result.
        assertEquals(listOf("Le Film"), dao.getActiveStreamsByCategoryLimit("VOD", 3, 10).map { it.name })
        AppDatabase.purgeProfileDatabase(ctx, "p-1")
    }
}
