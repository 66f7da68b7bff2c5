/*
 * Access-ordered Int-keyed program guide cache that drops its least recently used entry once it
 * holds more than 32.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

internal class ProgramGuideEpgCacheMap :
    LinkedHashMap<Int, XtreamRepository.ProgramGuideEpgCache>(16, 0.75f, true) {
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<Int, XtreamRepository.ProgramGuideEpgCache>?
    ): Boolean = size > 32
}
