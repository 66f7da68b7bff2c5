/*
 * Equalizer settings: a profile id, a requested preamp in dB, and per-band custom gains.
 */
package com.callalor.tv.erictvinstaller.iptv

data class VlcEqProfile(
    val id: VlcEqProfileId = VlcEqProfileId.OFF,
    val requestedPreampDb: Float = 0f,
    val customGainsDb: Map<Int, Float> = emptyMap(),
) {
    /**
     * OFF and FLAT both count as disabled; every other profile id enables it.
     */
    val enabled: Boolean
        get() = id != VlcEqProfileId.OFF && id != VlcEqProfileId.FLAT
}
