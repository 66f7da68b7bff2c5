/*
 * Describes one channel and its stream URL; the group defaults to "Autres".
 */
package com.callalor.tv.erictvinstaller.iptv

data class Channel(
    val name: String,
    val url: String,
    val logo: String? = null,
    val group: String = "Autres",
    val tvgId: String? = null
)
