/*
 * Builds a per-index lookup that reads items[i], so an out-of-range index throws, then always
 * returns null.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun categoryContentTypeLookup(
    items: List<XtreamCategory>,
): (Int) -> Any? = { i -> items[i]; null }
