/*
 * Result of one render-counter comparison; flags default to false, stall time to zero.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class VlcRenderProgressObservation(
    val decodedAdvanced: Boolean = false,
    val displayedAdvanced: Boolean = false,
    val audioAdvanced: Boolean = false,
    val displayMonitoringArmed: Boolean = false,
    val displayStalledForMs: Long = 0L,
    val baselineReset: Boolean = false
) {
    /**
     * Audio alone counts as output progress.
     */
    val outputAdvanced: Boolean get() = displayedAdvanced || audioAdvanced
}
