package com.callalor.tv.erictvinstaller.iptv

// Clé d'un élément de la rangée de profils (itemsIndexed).
private class ProfileItemKey(
    private val key: (Int, UserProfile) -> Any,
    private val items: List<UserProfile>,
) : (Int) -> Any {
    /**
     * Adapts key(index, item) to an index-only key; out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
