package com.callalor.tv.erictvinstaller.iptv

// Content type lookup for items without a content type: always null.
class ItemsIndexedNullLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read fails on an out-of-range index, as the key lookup does.
        items[index]
        return null
    }
}
