/*
 * Immutable snapshot of section, category, stream, focus index and update time, defaulting to
 * empty or zero.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvLastState(
    val section: String = "",
    val categoryId: String = "",
    val streamId: String = "",
    val focusIndex: Int = 0,
    val updatedAtMs: Long = 0L,
)
