package com.callalor.tv.erictvinstaller.iptv

/**
 * Chunk de mux relayé. [bytes]/[offset]/[length] tiennent les octets TS.
 * [segmentIndex] = segment source d'où viennent les octets. [eof] = fin du média ;
 * [cut] = informations de coupure ; [skip] = informations de saut.
 */
internal class CatchupRelayChunk(
    val bytes: ByteArray,
    val offset: Int,
    val length: Int,
    val segmentIndex: Int,
    val eof: Boolean,
    val cut: CutInfo?,
    /** Informations de saut. Par défaut `null`. */
    val skip: SkipInfo? = null,
) {
    /** Génération de session de relais qui a produit ce chunk. */
    var generation: Int = 0

    companion object {
        val EOF = CatchupRelayChunk(ByteArray(0), 0, 0, -1, true, null)
    }
}
