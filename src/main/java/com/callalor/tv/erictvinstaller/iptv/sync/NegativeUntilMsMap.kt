/*
 * Access-ordered Int-to-Long map that drops its least recently used entry above 240.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

internal class NegativeUntilMsMap : LinkedHashMap<Int, Long>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Long>?): Boolean = size > 240
}
