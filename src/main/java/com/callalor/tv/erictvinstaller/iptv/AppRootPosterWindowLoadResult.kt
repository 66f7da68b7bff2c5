/*
 * Describes one poster window load; error stays null unless a message is supplied.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AppRootPosterWindowLoadResult(
    val streams: List<XtreamStream>,
    val hasMore: Boolean,
    val visibleCount: Int,
    val loadedType: ContentType,
    val loadedCategoryId: Int,
    val hasCachedItems: Boolean,
    val error: String? = null
)
