/*
 * Parsed form of an acknowledgement storage key, holding the trimmed scope id and the series id
 * taken from its last segment.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SeriesUpdateAcknowledgementKey(
    val scopeId: String,
    val seriesId: Int
)
