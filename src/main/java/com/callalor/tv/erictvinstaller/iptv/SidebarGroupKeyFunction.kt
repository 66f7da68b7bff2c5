/*
 * Gives every sidebar group the key "sidebar_group", whatever the item text.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class SidebarGroupKeyFunction(
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "sidebar_group"
    }
}
