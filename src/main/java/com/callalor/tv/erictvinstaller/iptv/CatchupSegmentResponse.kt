/*
 * Holds an upstream segment reply; closing it closes the body and then the underlying resource,
 * each failure caught separately so both run.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.Closeable
import java.io.InputStream

class CatchupSegmentResponse(
    val code: Int,
    val body: InputStream?,
    val skipBytes: Long,
    val expectedTotalBytes: Long,
    private val underlying: Closeable?
) : Closeable {
    override fun close() {
        runCatching { body?.close() }
        runCatching { underlying?.close() }
    }
}
