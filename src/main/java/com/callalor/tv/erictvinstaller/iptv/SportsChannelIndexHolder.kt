package com.callalor.tv.erictvinstaller.iptv

/**
 * Cache en mémoire d'un seul index des chaînes Sports, valable tant que la [IndexKey] demandée
 * est égale à celle enregistrée.
 * Se vide via [invalidate] pour une playlist donnée, ou via [clear].
 */
object SportsChannelIndexHolder {

    /**
     * Equality covers every field, including both sets, so any change to hidden ids, hidden
     * categories or the max update time misses the cache.
     */
    data class IndexKey(
        val playlistId: String,
        val profileId: String,
        val liveMaxUpdatedAtMs: Long?,
        val liveHiddenIds: Set<String>,
        val liveHiddenCategoryIds: Set<Int>,
    )

    data class IndexEntry(
        val index: Map<String, Int>,
        val catchup: Map<Int, Int>,
        val icons: Map<Int, String>,
    )

    private var key: IndexKey? = null
    private var entry: IndexEntry? = null

    /**
     * Only one entry is kept; a different key returns null even if the playlist matches.
     */
    @Synchronized fun get(key: IndexKey): IndexEntry? =
        if (this.key == key) entry else null

    @Synchronized fun set(key: IndexKey, entry: IndexEntry) {
        this.key = key
        this.entry = entry
    }

    /** Si l'index en cache appartient à cette playlist, on le jette. */
    @Synchronized fun invalidate(playlistId: String) {
        // A null key never equals a playlist id, so this does nothing on an empty cache.
        if (key?.playlistId == playlistId) clear()
    }

    @Synchronized fun clear() {
        key = null
        entry = null
    }
}
