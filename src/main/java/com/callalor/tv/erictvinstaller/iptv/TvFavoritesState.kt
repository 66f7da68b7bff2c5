/*
 * Favorites snapshot: two plain id sets, the group list, a string-to-set membership map and a
 * timestamp.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvFavoritesState(
    val simpleLive: Set<String> = emptySet(),
    val simpleRadio: Set<String> = emptySet(),
    val groups: List<TvFavoriteGroup> = emptyList(),
    val memberships: Map<String, Set<String>> = emptyMap(),
    val updatedAtMs: Long = 0L,
)
