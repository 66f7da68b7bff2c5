package com.callalor.tv.erictvinstaller.iptv

import kotlin.collections.Grouping

/** [Grouping] dont la clé est l’élément lui-même. */
class StringKeyGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    /**
     * The source is iterated again each time, so `eachCount()` on ["a","b","a"] gives {a=2, b=1}.
     */
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
