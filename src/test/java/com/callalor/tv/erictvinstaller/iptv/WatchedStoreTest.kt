/*
 * Exercises WatchedStore's per-profile marks on one preferences file. Marking and unmarking return
 * true only when they change the stored marks, and a mark under "p1" is not seen under "p2".
 * clearPrefixes removes only keys that start with the given prefixes.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The watched marks are kept per user profile; a mark or unmark says whether it changed anything. */
@RunWith(RobolectricTestRunner::class)
class WatchedStoreTest {
    @Test fun marksArePerProfileAndReportAChange() {
        val prefs = WatchedStore.prefsFor(ApplicationProvider.getApplicationContext())
        assertTrue(WatchedStore.markWatched(prefs, "p1", "vod:7"))
        // The second mark of the same key returns false because it is already stored.
        assertFalse(WatchedStore.markWatched(prefs, "p1", "vod:7"))
        assertTrue(WatchedStore.markWatched(prefs, "p1", "ep:3"))
        assertFalse(WatchedStore.isWatched(prefs, "p2", "vod:7"))

        WatchedStore.clearLegacyKeysCache()
        WatchedStore.clearPrefixes(prefs, "p1", listOf("series:", "ep:"))
        // Of "vod:7" and "ep:3", clearing the prefixes "series:" and "ep:" leaves only "vod:7".
        assertEquals(setOf("vod:7"), WatchedStore.loadAll(prefs, "p1"))
        assertTrue(WatchedStore.unmarkWatched(prefs, "p1", "vod:7"))
        // Unmarking a key that is no longer there reports no change.
        assertFalse(WatchedStore.unmarkWatched(prefs, "p1", "vod:7"))
        assertFalse(WatchedStore.isWatched(prefs, "p1", "vod:7"))
    }
}
