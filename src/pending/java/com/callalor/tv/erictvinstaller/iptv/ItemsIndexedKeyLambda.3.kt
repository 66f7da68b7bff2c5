package com.callalor.tv.erictvinstaller.iptv

/** Clé Compose pour une liste indexée : `{ i -> key(i, list[i]) }`. */
internal class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
