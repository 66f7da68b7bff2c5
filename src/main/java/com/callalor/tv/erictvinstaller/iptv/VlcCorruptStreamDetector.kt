package com.callalor.tv.erictvinstaller.iptv

import kotlin.collections.ArrayDeque

/**
 * Détecteur de stream VLC corrompu avec :
 *  - **fenêtre glissante** de [crcWindowMs] ms.
 *  - **seuil** de [crcMin] occurrences déclenchant un bascule.
 *
 * Objet testable indépendamment du player VLC : on utilise [nowMs] passé en
 * argument au lieu d'un `SystemClock.elapsedRealtime()` interne.
 */
internal class VlcCorruptStreamDetector(
    private val crcMin: Int = CRC_MIN,
    private val crcWindowMs: Long = CRC_WINDOW_MS,
) {
    /** Nombre total de messages CRC reçus depuis la création. */
    var crcTotal = 0
        private set
    private val crcTimes = ArrayDeque<Long>()

    /**
     * Évalue une ligne du log libVLC.
     *
     * @return motif du basculement si le seuil est atteint, sinon `null`.
     */
    fun offer(line: String, nowMs: Long): String? {
        // A deadlock line triggers a switch at once and does not count as a CRC hit.
        if ("buffer deadlock prevented" in line) {
            return "vlc_deadlock"
        }
        if ("Bad CRC_32" !in line) return null

        crcTotal++
        crcTimes.addLast(nowMs)
        // Old entries leave only from the front, so nowMs must never decrease between calls.
        while (crcTimes.isNotEmpty() && nowMs - crcTimes.first() > crcWindowMs) {
            crcTimes.removeFirst()
        }
        if (crcTimes.size >= crcMin) {
            // Example: 25 hits within 5000 ms gives "vlc_crc_25_en_5s". It fires again on every
            // further hit while the count stays high.
            return "vlc_crc_${crcTimes.size}_en_${crcWindowMs / 1000}s"
        }
        return null
    }

    companion object {
        const val CRC_MIN: Int = 25
        const val CRC_WINDOW_MS: Long = 5_000L
    }
}
