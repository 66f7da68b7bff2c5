/*
 * Holds a login's error text or null, an optional expiry, and connection counts that default to 0
 * of 1.
 */
package com.callalor.tv.erictvinstaller.iptv

data class XtreamLoginResult(
    val error: String?,
    val expiresAtMs: Long? = null,
    val activeCons: Int = 0,
    val maxConnections: Int = 1
)
