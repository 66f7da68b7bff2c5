/*
 * Holds episode ids with modified, last-played and capture times in milliseconds; capture defaults
 * to zero.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SeriesProgressSnapshot(
    val episodeIds: List<Int>,
    val capturedModifiedAtMs: Long,
    val lastPlayedAtMs: Long,
    /** Horodatage du snapshot (ms). */
    val capturedAtMs: Long = 0L
)
