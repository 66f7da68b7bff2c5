/*
 * Maps a list index to the key of that profile.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class ProfileItemKeyLookup(
    private val key: (UserProfile) -> Any,
    private val items: List<UserProfile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
