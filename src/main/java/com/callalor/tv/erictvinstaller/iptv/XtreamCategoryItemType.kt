/*
 * Gives every index the same content type, but first requires the item to be an XtreamCategory.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class XtreamCategoryItemType(
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index] as XtreamCategory
        return "tv_radio_category"
    }
}
