/*
 * Holds one catalogue stream as an immutable value; only id, name and type must be given, and
 * every other field defaults to null, or to false for hasCatchup.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * As a data class, equality, hashCode and copy cover every field, so two entries sharing an id but
 * differing in metadata are unequal.
 */
data class XtreamStream(
    val id: Int,
    val name: String,
    val icon: String? = null,
    val epgChannelId: String? = null,
    val containerExtension: String? = null,
    val num: Int? = null,
    val streamType: String? = null,
    val categoryId: Int? = null,
    val hasCatchup: Boolean = false,
    /** Durée de rétention en jours du rattrapage Xtream. */
    val catchupDays: Int? = null,
    val serverAddedAtMs: Long? = null,
    val serverModifiedAtMs: Long? = null,
    val updatedAtMs: Long? = null,
    val year: String? = null,
    val plot: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val tmdbId: Int? = null,
    val type: ContentType,
)
