/*
 * Counts the bytes that pass through each read of the wrapped source and throws an IOException
 * once the running total goes past maxBodyBytes.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource

class ByteLimitedSource(
    source: BufferedSource,
    private val maxBodyBytes: Long
) : ForwardingSource(source) {
    private var receivedBytes = 0L

    override fun read(sink: Buffer, byteCount: Long): Long {
        val bytesRead = super.read(sink, byteCount)
        if (bytesRead > 0L) {
            receivedBytes += bytesRead
        }
        // The check runs after the read, so the chunk that crosses the limit is already in the
        // sink; a body of exactly maxBodyBytes still passes.
        if (receivedBytes > maxBodyBytes) {
            throw IOException("Le catalogue depasse la limite de securite.")
        }
        return bytesRead
    }
}
