/*
 * Immutable snapshot of the whole library, built from sets, lists and id maps; every field
 * defaults to empty or zero, so LibraryState() means an empty library.
 */
package com.callalor.tv.erictvinstaller.iptv

data class LibraryState(
    val favorites: Set<String> = emptySet(),
    val categories: List<LibraryCategory> = emptyList(),
    val memberships: Map<String, Set<String>> = emptyMap(),
    val hiddenIds: Set<String> = emptySet(),
    val protectedItemIds: Set<String> = emptySet(),
    val categoryOrder: List<String> = emptyList(),
    val updatedAtMs: Long = 0L
)
