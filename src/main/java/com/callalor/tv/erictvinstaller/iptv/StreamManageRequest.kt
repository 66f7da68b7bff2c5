/*
 * Carries one stream with its title, content type, optional category and stream list.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class StreamManageRequest(
    val contentType: ContentType,
    val title: String,
    val stream: XtreamStream,
    val category: XtreamCategory?,
    val items: List<XtreamStream>,
)
