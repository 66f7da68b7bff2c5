/*
 * Groups the player info labels into one immutable value; the nullable labels may be absent, while
 * the others always hold text.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PlayerInfoSnapshot(
    val resolutionLabel:    String,
    val fpsLabel:           String,
    val videoCodecLabel:    String,
    val videoBitrateLabel:  String?,
    val audioTrackLabel:    String?,
    val audioCodecLabel:    String,
    val audioFormatLabel:   String?,
    val stabilityBars:      Int,
    val stabilityText:      String,
    val bufferSecondsLabel: String,
)
