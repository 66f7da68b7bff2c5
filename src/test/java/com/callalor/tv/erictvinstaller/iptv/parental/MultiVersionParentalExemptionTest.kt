package com.callalor.tv.erictvinstaller.iptv.parental

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A film of a locked category is exempt from that lock when another version of it (same provider
 * TMDB ID) sits in an unlocked category; a film with no other version stays locked.
 */
@RunWith(RobolectricTestRunner::class)
class MultiVersionParentalExemptionTest {
    private fun film(id: Int, categoryId: Int, tmdbId: Int) = StreamEntity(
        type = "VOD", id = id, categoryId = categoryId, name = "Film $id", icon = null, epgChannelId = null,
        containerExtension = null, streamType = null, hasCatchup = false, catchupDays = null, sortOrder = 0,
        year = null, plot = null, rating = null, genre = null, cast = null, director = null,
        isActive = true, updatedAtMs = 1000L, tmdbId = tmdbId,
    )

    @Test fun otherVersionInUnlockedCategoryLiftsTheCategoryLock() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val dao = AppDatabase.get(ctx, "pl1").iptvDao()
        // Category 7 is locked; film 1 also exists as film 2 in category 3, film 5 only in category 7.
        runBlocking { dao.upsertStreams(listOf(film(1, 7, 100), film(2, 3, 100), film(5, 7, 200))) }

        // ensureComputed publishes on Main: run it off the main thread and let the main looper turn.
        val scope = CoroutineScope(Dispatchers.IO)
        val job = scope.launch { ensureComputed(scope, "pl1|7", ctx, "pl1", protectedMovies = setOf("7"), protectedSeries = emptySet()) }
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

        assertTrue(MultiVersionParentalExemption.isExempt(ContentType.VOD, 1))
        assertFalse(MultiVersionParentalExemption.isExempt(ContentType.VOD, 5))
        assertTrue(MultiVersionParentalExemption.computedWithProviderIds)
        AppDatabase.purgeProfileDatabase(ctx, "pl1")
    }
}
