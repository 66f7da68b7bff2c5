/*
 * Value identity of a search request; data-class equality compares all seven fields.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SearchRequestIdentity(
    val query: String,
    val ai: Boolean,
    val submitToken: Int,
    val personId: Int?,
    val personName: String?,
    val playlistId: String,
    val profileId: String,
)
