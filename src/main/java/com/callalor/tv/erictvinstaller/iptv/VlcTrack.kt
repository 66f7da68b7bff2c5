/*
 * Describes one selectable track by identifier, display label and selection state.
 */
package com.callalor.tv.erictvinstaller.iptv

data class VlcTrack(
    val id: String,
    val label: String,
    val selected: Boolean
)
