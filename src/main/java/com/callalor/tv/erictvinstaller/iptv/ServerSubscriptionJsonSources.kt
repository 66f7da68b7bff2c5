/*
 * Pairs two nullable strings, a primary and a fallback; either may be null.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ServerSubscriptionJsonSources(
    val primary: String?,
    val fallback: String?,
)
