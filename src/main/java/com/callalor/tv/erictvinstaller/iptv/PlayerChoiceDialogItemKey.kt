/*
 * Turns an index into a key by passing it and its item to key.
 */
package com.callalor.tv.erictvinstaller.iptv

private class PlayerChoiceDialogItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
