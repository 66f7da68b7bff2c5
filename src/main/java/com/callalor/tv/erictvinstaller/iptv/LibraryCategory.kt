/*
 * Immutable value for one library category, with an ordered item id list and defaults for icon,
 * protection and timestamp.
 */
package com.callalor.tv.erictvinstaller.iptv

data class LibraryCategory(
    val id: String,
    val name: String,
    val icon: String = "folder",
    val isProtected: Boolean = false,
    val itemOrder: List<String> = emptyList(),
    val updatedAtMs: Long = 0L
)
