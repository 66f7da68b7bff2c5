/*
 * Bundles cached variants with a millisecond timestamp; revision, aliases and completion flag
 * default to zero, empty and false.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TmdbCachedEntry(
    val updatedAtMs: Long,
    val variants: List<TmdbCachedVariant>,
    val catalogRevision: Long = 0L,
    val titleAliases: List<String> = emptyList(),
    val titleLookupComplete: Boolean = false
)
