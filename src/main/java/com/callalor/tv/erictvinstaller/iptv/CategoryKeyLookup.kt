package com.callalor.tv.erictvinstaller.iptv

/**
 * Turns a two-argument key function into an index-only lookup; an out-of-range index throws.
 */
internal fun categoryKeyLookup(
    key: (Int, XtreamCategory) -> Any,
    items: List<XtreamCategory>,
): (Int) -> Any = { i -> key(i, items[i]) }
