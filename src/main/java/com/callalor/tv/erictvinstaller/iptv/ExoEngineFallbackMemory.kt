/*
 * Remembers, per stream URL, why it was switched to ExoPlayer, evicting the least recently
 * accessed URL beyond MAX_ENTRIES. All access locks the map, since lookups by get reorder it;
 * blank or null URLs are ignored.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log

/** Mémoire LRU des URL à ouvrir en ExoPlayer, avec la raison de la bascule. */
object ExoEngineFallbackMemory {
    const val MAX_ENTRIES = 200

    /**
     * The true flag orders entries by access, so the 201st distinct URL pushes out the one touched
     * longest ago.
     */
    private val entries = object : LinkedHashMap<String, String>(
        32,
        0.75f,
        true,
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean =
            size > MAX_ENTRIES
    }

    fun remember(url: String, reason: String) {
        if (url.isBlank()) return
        // Size is read inside the lock so the log reports the count right after this insert.
        val size = synchronized(entries) {
            entries[url] = reason
            entries.size
        }
        Log.i("EricTV.Vlc", "EXO_FALLBACK_REMEMBER reason=$reason size=$size")
    }

    fun contains(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return synchronized(entries) { entries.containsKey(url) }
    }

    fun reasonFor(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return synchronized(entries) { entries[url] }
    }

    fun forget(url: String?) {
        if (url.isNullOrBlank()) return
        synchronized(entries) { entries.remove(url) }
    }

    fun clear() {
        synchronized(entries) { entries.clear() }
    }
}
