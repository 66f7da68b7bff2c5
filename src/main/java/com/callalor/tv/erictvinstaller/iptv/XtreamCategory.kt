/*
 * Pairs a category's numeric id and name with its content type.
 */
package com.callalor.tv.erictvinstaller.iptv

data class XtreamCategory(
    val id: Int,
    val name: String,
    val type: ContentType
)
