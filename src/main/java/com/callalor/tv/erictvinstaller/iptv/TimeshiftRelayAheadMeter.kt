package com.callalor.tv.erictvinstaller.iptv

/**
 * Mesure du runway restant du relais timeshift : octets en avance (téléchargés moins
 * livrés) divisés par le débit de lecture lissé, plus le cache du lecteur.
 *  - débit : fenêtres d'au moins 5 s sur les octets livrés, après 15 s de démarrage ;
 *    lissage EMA (¾ de l'ancien débit + ¼ du nouvel échantillon).
 *  - `playing` : le dernier échantillon atteint au moins ¼ du débit lissé.
 */
class TimeshiftRelayAheadMeter(
    private val fetchedBytes: () -> Long,
    private val servedBytes: () -> Long,
    private val nowMs: () -> Long,
    private val playerCacheMs: Long = 10_000L,
) {
    /**
     * -1 marks an unset timestamp; the checks below test for a negative value, not for zero.
     */
    private var anchorAtMs = -1L
    private var firstServedAtMs = -1L
    private var anchorServed = 0L
    private var steadyBytesPerSecond = 0L
    private var lastWindowBytesPerSecond = -1L

    fun sample() {
        // The first served byte arms the measurement.
        val served = servedBytes()
        if (served <= 0) return
        val now = nowMs()
        if (firstServedAtMs < 0) {
            firstServedAtMs = now
            return
        }
        if (now - firstServedAtMs < 15_000L) return
        if (anchorAtMs < 0) {
            anchorAtMs = now
            anchorServed = served
            return
        }
        val elapsed = now - anchorAtMs
        if (elapsed < 5_000L) return
        // Example: 2,500,000 bytes over 5,000 ms gives 500,000 B/s. A window with no bytes served
        // is still recorded here but leaves the steady rate unchanged.
        val instantaneous = (served - anchorServed) * 1_000 / elapsed
        lastWindowBytesPerSecond = instantaneous
        if (instantaneous > 0) {
            // Example: a steady rate of 400,000 and a sample of 800,000 give (1,200,000 + 800,000)
            // / 4 = 500,000.
            steadyBytesPerSecond =
                if (steadyBytesPerSecond > 0) (steadyBytesPerSecond * 3 + instantaneous) / 4
                else instantaneous
        }
        // Re-anchoring after each measured window keeps the windows from overlapping.
        anchorAtMs = now
        anchorServed = served
    }

    /** Runway estimé : octets en avance au débit lissé, plus le cache du lecteur ; -1 tant que le débit n'est pas mesuré. */
    fun remainingMs(): Long {
        sample() // anti-piège : ne dépend pas de l'appelant pour faire progresser la mesure
        val bps = steadyBytesPerSecond
        if (bps <= 0) return -1L // débit pas encore mesuré
        // Clamped so that served bytes read above fetched bytes never give a negative runway.
        // Example: 1,000,000 queued bytes at 500,000 B/s give 2,000 ms, plus 10,000 ms of cache.
        val queuedBytes = (fetchedBytes() - servedBytes()).coerceAtLeast(0L)
        return queuedBytes * 1_000 / bps + playerCacheMs
    }

    /** True unless the last window's rate fell below a quarter of the steady rate. */
    fun playing(): Boolean {
        sample()
        val sample = lastWindowBytesPerSecond
        val steady = steadyBytesPerSecond
        // True until both a window sample and a steady rate exist. A stalled window (rate 0)
        // reports false once the steady rate is known.
        return sample < 0 || steady <= 0 || sample * 4 >= steady
    }
}
