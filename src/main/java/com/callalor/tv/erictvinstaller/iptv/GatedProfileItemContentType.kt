/*
 * Gives every index a null content type; out-of-range indices throw.
 */
package com.callalor.tv.erictvinstaller.iptv

private class GatedProfileItemContentType(
    private val items: List<UserProfile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
