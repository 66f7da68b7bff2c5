/*
 * Orders playlists by expiry time, earliest first; a playlist with no expiry counts as
 * Long.MAX_VALUE, so it sorts after all dated ones.
 */
package com.callalor.tv.erictvinstaller.iptv

class ExpiresAtComparator : java.util.Comparator<com.callalor.tv.erictvinstaller.iptv.XtreamPlaylist> {
    override fun compare(o1: XtreamPlaylist, o2: XtreamPlaylist): Int {
		return kotlin.comparisons.compareValues<kotlin.Long>(o1.expiresAtMs ?: Long.MAX_VALUE, o2.expiresAtMs ?: Long.MAX_VALUE)
	}
}
