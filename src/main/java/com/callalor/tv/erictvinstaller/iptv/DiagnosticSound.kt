package com.callalor.tv.erictvinstaller.iptv

/** Piste audio rapportée au diagnostic son : format, nombre de canaux et mode de sortie. */
object DiagnosticSound {
    /** PCM: decoded by the device; PASSTHROUGH: sent encoded to the TV or amplifier. */
    enum class Kind { PCM, PASSTHROUGH }

    /** Formats from the plainest to the richest, for sorting the report. */
    val FORMAT_ORDER: List<String> = listOf("MP2", "MP3", "AAC", "OPUS", "AC3", "EAC3", "AC4", "DTS", "TRUEHD")

    data class Track(val format: String, val channels: Int, val kind: Kind)
}
