/*
 * Holds search index build progress: active, previous and building generations, last stream id,
 * indexed row count and source signature.
 */
package com.callalor.tv.erictvinstaller.iptv.db

internal data class StreamSearchBuildState(
    val activeGeneration: Long,
    val previousGeneration: Long,
    val buildingGeneration: Long,
    val lastStreamId: Int,
    val indexedRowCount: Int,
    val signature: StreamSearchSourceSignature
)
