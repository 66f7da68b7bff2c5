/*
 * Entry with a name and URL, an optional logo, and the group "Autres" by default.
 */
package com.callalor.tv.erictvinstaller.iptv

data class IptvItem(
    val name: String,
    val url: String,
    val logo: String? = null,
    val group: String = "Autres",
)
