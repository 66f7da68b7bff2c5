/*
 * Sends a clicked poster to the VOD or series open callback, chosen by the fixed type, with the
 * bound stream's id.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal class PosterEntryOpenHandler(
    private val type: String,
    private val onOpenVod: (Int) -> Unit,
    private val stream: StreamEntity,
    private val onOpenSeries: (Int) -> Unit
) : (PosterEntry) -> Unit {
    override fun invoke(item: PosterEntry) {
        // The clicked item is not read, and any type other than these two does nothing.
        when (type) {
            "VOD" -> onOpenVod(stream.id)
            "SERIES" -> onOpenSeries(stream.id)
        }
    }
}
