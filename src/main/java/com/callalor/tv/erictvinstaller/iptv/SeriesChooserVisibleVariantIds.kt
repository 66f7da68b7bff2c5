/*
 * Narrows candidate series variants to the ids the active profile may see, by loading each
 * variant's catalog row and checking it against the visibility state for this profile and
 * playlist.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal class SeriesChooserVisibleVariantIds(
    private val prefs: SharedPreferences,
    private val activeUserProfileId: String,
    private val activePlaylistId: String,
    private val rawVariants: List<CatalogTitleIndex.Match>,
    private val catalogDao: IptvDao,
) {
    suspend operator fun invoke(): List<Int> {
        // The visibility state is loaded once and reused for every variant.
        val state = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
        return rawVariants.filter { match ->
            val entity = catalogDao.getStreamById("SERIES", match.id)
            // A variant with no catalog row is dropped, as is one the filter rejects; input order
            // is kept, so [3, 7, 9] with 7 hidden gives [3, 9].
            entity != null && ContentVisibilityFilter.isVisible(state, entity)
        }.map { it.id }
    }
}
