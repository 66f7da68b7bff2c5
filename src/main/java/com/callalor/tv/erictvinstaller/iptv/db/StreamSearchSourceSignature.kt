package com.callalor.tv.erictvinstaller.iptv.db

/**
 * Describes a stream source by row count, plus maximums and sums of ids and update times.
 */
internal data class StreamSearchSourceSignature(
    val rowCount: Long,
    val maxStreamId: Int,
    val idSum: Long,
    val maxUpdatedAtMs: Long,
    val updatedAtSum: Long
)
