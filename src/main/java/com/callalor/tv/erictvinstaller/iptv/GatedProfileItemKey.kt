/*
 * Builds each row key by passing the index and its profile to key.
 */
package com.callalor.tv.erictvinstaller.iptv

private class GatedProfileItemKey(
    private val key: (Int, UserProfile) -> Any,
    private val items: List<UserProfile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
