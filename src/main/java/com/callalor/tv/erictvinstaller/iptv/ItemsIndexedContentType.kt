package com.callalor.tv.erictvinstaller.iptv

private class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    // The item is looked up but no content type is given.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, though the value is discarded.
        items[index]
        return null
    }
}
