package com.callalor.tv.erictvinstaller.iptv

private class ItemLookupLambda(
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws before null is returned.
     */
    override fun invoke(index: Int): Any? {
        // Only touches the item at the index; no content type is given.
        items[index]
        return null
    }
}
