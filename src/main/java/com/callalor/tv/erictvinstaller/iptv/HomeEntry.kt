/*
 * Immutable home item with a kind, an integer id and a title; every other field has a default, so
 * callers pass only the ones they have.
 */
package com.callalor.tv.erictvinstaller.iptv

data class HomeEntry(
    val kind: HomeEntryKind,
    val id: Int,
    val title: String,
    val posterUrl: String? = null,
    val subtitle: String? = null,
    val progress: Float? = null,
    val rating: String? = null,
    val isFavorite: Boolean = false,
    val favoriteSymbol: String? = null,
    val isParentalProtected: Boolean = false,
    val addedAtMs: Long = 0L,
    val showRecentUpdateDot: Boolean = false,
    val serverModifiedAtMs: Long? = null,
    val categoryId: Int? = null
)
