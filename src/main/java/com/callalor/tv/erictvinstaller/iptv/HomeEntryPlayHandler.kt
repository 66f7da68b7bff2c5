/*
 * Sends a clicked home entry to the live or radio play callback, chosen by the fixed type, with
 * the bound stream's id.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal class HomeEntryPlayHandler(
    private val type: String,
    private val onPlayLive: (Int) -> Unit,
    private val stream: StreamEntity,
    private val onPlayRadio: (Int) -> Unit
) : (HomeEntry) -> Unit {
    override fun invoke(item: HomeEntry) {
        // The clicked item is ignored, and any other type does nothing.
        when (type) {
            "LIVE" -> onPlayLive(stream.id)
            "RADIO" -> onPlayRadio(stream.id)
        }
    }
}
