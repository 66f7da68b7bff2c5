/*
 * Adapts a per-profile content-type function into a lookup by list index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class ProfileItemContentTypeLookup(
    private val contentType: (UserProfile) -> Any?,
    private val items: List<UserProfile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
