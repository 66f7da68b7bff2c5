/*
 * Value record whose data-class equality compares id, title, year and found.
 */
package com.callalor.tv.erictvinstaller.iptv

data class HiddenMediaItem(
    val id: Int,
    val title: String,
    val year: String?,
    val found: Boolean
)
