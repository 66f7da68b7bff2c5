/*
 * Holds a title in cleaned and normalized forms, with an optional year.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class TrailerTmdbLookupMeta(
    val cleanedTitle: String,
    val normalizedTitle: String,
    val year: String? = null,
)
