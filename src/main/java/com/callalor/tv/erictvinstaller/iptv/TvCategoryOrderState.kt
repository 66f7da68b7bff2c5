/*
 * Ordered category ids plus a timestamp, defaulting to an empty list and zero.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvCategoryOrderState(
    val ids: List<String> = emptyList(),
    val updatedAtMs: Long = 0L,
)
