/*
 * Turns a key function that takes an index and an item into a lambda that takes only the index.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
