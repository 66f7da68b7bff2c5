package com.callalor.tv.erictvinstaller.iptv.sync

// Access-ordered map that drops the least recently used entry past its size limit.
internal class EpgCacheMap :
    LinkedHashMap<Int, XtreamRepository.EpgCache>(128, 0.75f, true) {
    /**
     * Checked after each insert, so at most 120 entries remain.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, XtreamRepository.EpgCache>?) =
        size > 120
}
