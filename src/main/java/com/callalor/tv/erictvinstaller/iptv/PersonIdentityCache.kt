package com.callalor.tv.erictvinstaller.iptv

/** Person ids found by name (a null id remembers a miss), the least recently used dropped past [maxEntries]. */
class PersonIdentityCache(private val maxEntries: Int = 200) {
    data class Entry(val personId: Int?)

    private val map = object : LinkedHashMap<String, Entry>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) = size > maxEntries
    }

    @Synchronized
    fun get(key: String): Entry? = map[key]

    @Synchronized
    fun put(key: String, personId: Int?) {
        map[key] = Entry(personId)
    }
}
