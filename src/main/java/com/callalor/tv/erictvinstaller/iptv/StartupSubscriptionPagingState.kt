/*
 * Keeps the subscription pages and an observable current index for Compose to read. Every move
 * goes through goTo, which wraps the index around and saves the chosen page to preferences. A page
 * with no playlist id is saved under an orphan marker.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Owns the subscription-page state and its persisted last-selected page. */
class StartupSubscriptionPagingState(
    val pages: List<StartupSubscriptionPage>,
    val pagingActive: Boolean,
    initialIndex: Int,
    private val prefs: SharedPreferences?
) {
    /**
     * The start index is clamped. With no pages the range is 0..0, so the index is 0 and
     * currentPage is null.
     */
    var currentIndex by mutableStateOf(initialIndex.coerceIn(0, (pages.size - 1).coerceAtLeast(0)))
        private set

    val currentPage: StartupSubscriptionPage? get() = pages.getOrNull(currentIndex)

    private fun persist(index: Int) {
        val page = pages.getOrNull(index) ?: return
        // If prefs is null or the write throws, nothing is saved, but the in-memory index has
        // already changed.
        runCatching { prefs?.edit()?.putString("box_startup_last_page_v1", page.playlistId ?: "__orphans__")?.apply() }
    }

    fun goTo(index: Int) {
        if (pages.isEmpty()) return
        // The index wraps in both directions. With 3 pages, -1 becomes ((-1 % 3) + 3) % 3 = 2, and
        // 3 becomes 0.
        val normalized = ((index % pages.size) + pages.size) % pages.size
        currentIndex = normalized
        persist(normalized)
    }

    fun goToPlaylist(playlistId: String?) {
        // A null id matches the orphan page. If no page matches, the current page stays as it is.
        val index = pages.indexOfFirst { it.playlistId == playlistId }
        if (index >= 0) goTo(index)
    }

    fun goNext() = goTo(currentIndex + 1)
    fun goPrev() = goTo(currentIndex - 1)
}
