/*
 * Holds a direct-play target in full and compact form, with an optional type.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AppRootDirectPlayRequest(
    val type: AppRootDirectPlayType?,
    val target: String,
    val targetCompact: String
)
