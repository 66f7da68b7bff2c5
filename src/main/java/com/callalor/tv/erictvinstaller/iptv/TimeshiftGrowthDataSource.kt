/*
 * Streams media bytes through a growth core that can reopen the upstream at any byte position.
 * open records the DataSpec, opens the upstream and passes the core the start position, the length
 * the upstream returned and whether a bounded length was asked for. Reads then go through the
 * core, and close tells the core before closing the upstream. The anonymous adapter gives the core
 * reopen, read, close and response-code access on top of the last opened spec.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.IOException

/**
 * DataSource reading through [TimeshiftGrowthCore]; refused HTTP responses on reopen are
 * reported as [TimeshiftGrowthRefusedException].
 */
class TimeshiftGrowthDataSource(
    private val upstream: DataSource,
    private val state: TimeshiftGrowthState,
) : DataSource {
    private var openedSpec: DataSpec? = null

    private val core = TimeshiftGrowthCore(
        object : TimeshiftGrowthUpstream {
            override fun open(position: Long): Long {
                // Reopening needs a prior open; with no recorded spec the core gets an
                // IOException.
                val spec = openedSpec ?: throw IOException("source fermee")
                // The length is reset to unset so the reopened request reads open-ended from the
                // new position.
                val reopened = spec.buildUpon()
                    .setPosition(position)
                    .setLength(C.LENGTH_UNSET.toLong())
                    .build()
                return try {
                    upstream.open(reopened)
                } catch (error: HttpDataSource.InvalidResponseCodeException) {
                    throw TimeshiftGrowthRefusedException(error.responseCode, error)
                }
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
                upstream.read(buffer, offset, length)

            // Close failures are swallowed, and the empty let makes the result Unit.
            override fun close() = runCatching { upstream.close() }.let { }

            // A non-HTTP upstream reports 0.
            override fun responseCode(): Int = (upstream as? HttpDataSource)?.responseCode ?: 0
        },
        state,
    )

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        openedSpec = dataSpec
        val open = upstream.open(dataSpec)
        core.onOpened(
            dataSpec.position,
            open,
            dataSpec.length != C.LENGTH_UNSET.toLong(),
        )
        return open
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        core.read(buffer, offset, length).let { read ->
            if (read < 0) C.RESULT_END_OF_INPUT else read
        }

    override fun getUri(): Uri? = upstream.uri
    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders
    override fun close() {
        // The core is notified before the upstream closes.
        core.onClosed()
        upstream.close()
    }
}
