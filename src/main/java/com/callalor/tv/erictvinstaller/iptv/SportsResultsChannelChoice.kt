/*
 * Immutable value pairing a stream id, display label and catchup availability.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SportsResultsChannelChoice(
    val streamId: Int,
    val label: String,
    val hasCatchup: Boolean,
)
