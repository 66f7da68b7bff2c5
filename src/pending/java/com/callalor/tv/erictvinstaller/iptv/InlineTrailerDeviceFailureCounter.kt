package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.atomic.AtomicInteger

/** Compteur des échecs Android qui comptent contre l’appareil. */
class InlineTrailerDeviceFailureCounter {
    private val failures = AtomicInteger(0)

    /** Nombre d’échecs comptabilisés depuis le dernier premier frame Android. */
    fun count(): Int = failures.get()

    /** Incrémente si [InlineTrailerEnginePolicy.countsAgainstDevice] ; sinon renvoie le compte courant. */
    fun note(failure: InlineTrailerAndroidFailure): Int {
        // Non-counting failures leave the total unchanged but still return it.
        return if (InlineTrailerEnginePolicy.countsAgainstDevice(failure)) {
            failures.incrementAndGet()
        } else {
            failures.get()
        }
    }

    /** À appeler dès que le premier frame Android a été affiché : remet le compteur à zéro. */
    fun noteFirstFrame() {
        // A shown first frame ends the streak, so only consecutive failures accumulate.
        failures.set(0)
    }
}
