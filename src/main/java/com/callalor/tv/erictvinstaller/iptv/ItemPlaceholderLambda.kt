package com.callalor.tv.erictvinstaller.iptv

private class ItemPlaceholderLambda(private val items: List<Any?>) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes still throw here, though the result is always null.
        items[index]
        return null
    }
}
