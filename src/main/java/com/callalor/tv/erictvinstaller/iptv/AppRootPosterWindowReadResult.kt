/*
 * Holds one read slice of poster streams and whether more remain.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AppRootPosterWindowReadResult(
    val streams: List<XtreamStream>,
    val hasMore: Boolean
)
