package com.callalor.tv.erictvinstaller.iptv

// Cle d'item pour itemsIndexed : calcule la cle a partir de l'index et de l'element.
private class PosterGridItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
