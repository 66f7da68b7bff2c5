/*
 * Records why a trailer engine was chosen, pairing each reason with its engine and the label
 * logged after "raison=".
 */
package com.callalor.tv.erictvinstaller.iptv

enum class InlineTrailerEngineReason(
    val engine: InlineTrailerEngine,
    val label: String,
) {
    /**
     * The only reason that picks Android; reasonFor returns it when no VLC condition holds.
     */
    SERVER_FILE(InlineTrailerEngine.ANDROID, "serveur"),
    SWITCH_OFF(InlineTrailerEngine.VLC, "interrupteur"),
    DEVICE_KEEPS_VLC(InlineTrailerEngine.VLC, "boitier"),
    FELL_BACK_ON_DETAIL(InlineTrailerEngine.VLC, "repli_fiche"),
    DEVICE_FAILURES(InlineTrailerEngine.VLC, "echecs_boitier"),
    EXTERNAL_SOURCE(InlineTrailerEngine.VLC, "source_externe"),
}
