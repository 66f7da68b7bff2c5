/*
 * One favorites group with a required id and name, an icon defaulting to "folder", and an ordered
 * channel list.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvFavoriteGroup(
    val id: String,
    val name: String,
    val icon: String = "folder",
    val isProtected: Boolean = false,
    val channelOrder: List<String> = emptyList(),
    val updatedAtMs: Long = 0L,
)
