/*
 * Pairs a canonical key with a display name and an optional logo URL.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class ProviderVisual(
    val canonicalKey: String,
    val displayName: String,
    val logoUrl: String? = null,
)
