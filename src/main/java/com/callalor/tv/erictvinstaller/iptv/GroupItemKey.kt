/*
 * Turns a list index into a key by passing it and its category to key.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class GroupItemKey(
    private val key: (Int, XtreamCategory) -> Any,
    private val items: List<XtreamCategory>
) : Function1<Int, Any> by { index -> key(index, items[index]) }
