/*
 * Immutable value pairing a label and content type; customGroupName defaults to null.
 */
package com.callalor.tv.erictvinstaller.iptv

data class GeneralFavoriteGroup(
    val label: String,
    val contentType: ContentType,
    val customGroupName: String? = null
)
