/*
 * Looks up the item at an index and returns key(index, item) for it.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class ReplayItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> by { index -> key(index, items[index]) }
