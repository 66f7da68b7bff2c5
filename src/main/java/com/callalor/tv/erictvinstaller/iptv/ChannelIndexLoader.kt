/*
 * Builds the sport guide's lookup tables, or reuses them from SportsChannelIndexHolder: name keys
 * to live channel ids, catch-up days per channel and logo URLs per channel. The holder is queried
 * with a key made of playlist, profile, the newest LIVE update timestamp and the hidden channel
 * and category sets. Any failure is logged and turns into empty tables instead of propagating to
 * the caller.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import android.util.Log
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.CoroutineScope

internal class ChannelIndexLoader(
    private val prefs: SharedPreferences,
    private val activeUserProfileId: String,
    private val activePlaylistId: String?,
    private val catalogDao: IptvDao,
) {
    suspend operator fun invoke(scope: CoroutineScope): SportsChannelIndexHolder.IndexEntry {
        try {
            // Chaînes masquées / catégories masquées exclues de l'index.
            val visibility = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
            // If building the key throws, for instance in the timestamp query, key is null: the
            // tables are still built but the holder is neither read nor written.
            val key = runCatching {
                SportsChannelIndexHolder.IndexKey(
                    activePlaylistId.orEmpty(),
                    activeUserProfileId,
                    catalogDao.getMaxUpdatedAt("LIVE"),
                    visibility.liveHiddenIds,
                    visibility.liveHiddenCategoryIds,
                )
            }.getOrNull()
            // A cached entry is returned at once, skipping the DAO row scan entirely.
            if (key != null) SportsChannelIndexHolder.get(key)?.let { cached ->
                Log.i(
                    "EricTV.SportGuide",
                    "channelIndex: holder ${cached.index.size} cles, catchup: ${cached.catchup.size} chaines, " +
                        "logos: ${cached.icons.size}",
                )
                return cached
            }

            // Carte cle de correspondance (n'importe quelle variante) -> id chaîne.
            val index = HashMap<String, Int>()
            // Chaînes Catch Up : id chaîne -> jours disponibles.
            val catchup = HashMap<Int, Int>()
            // Logo de la chaîne : id chaîne -> URL.
            val icons = HashMap<Int, String>()
            // Lecture des seules lignes live actives.
            for (row in catalogDao.getActiveLiveChannelIndexRows()) {
                // Hidden channels, and channels in hidden categories, add no keys, catch-up entry
                // or logo.
                if (!visibility.isVisible(ContentType.LIVE, row.id, row.categoryId)) continue
                // Toutes les variantes de clé du nom ; la première chaîne trouvée l'emporte.
                programGuideChannelLookupKeys(row.name).forEach { key ->
                    if (key !in index) index[key] = row.id
                }
                // A catch-up channel with no day count is stored as 0 days, so it still appears in
                // catchup.
                if (row.hasCatchup) catchup[row.id] = row.catchupDays ?: 0
                // Logo retenu seulement s'il n'est pas vide.
                row.icon?.trim()?.takeIf { it.isNotEmpty() }?.let { icons[row.id] = it }
            }
            Log.i("EricTV.SportGuide", "channelIndex: ${index.size} cles, catchup: ${catchup.size} chaines, logos: ${icons.size}")
            val entry = SportsChannelIndexHolder.IndexEntry(index, catchup, icons)
            // The entry is stored under the key it was checked against, so a later call with an
            // equal key gets the cached entry.
            if (key != null) SportsChannelIndexHolder.set(key, entry)
            return entry
        } catch (error: Throwable) {
            Log.i("EricTV.SportGuide", "channelIndex: ECHEC ${error.javaClass.simpleName}: ${error.message}")
            // Fresh empty maps are returned and not stored in the holder, so the next call tries
            // the build again.
            return SportsChannelIndexHolder.IndexEntry(HashMap(), HashMap(), HashMap())
        }
    }
}
