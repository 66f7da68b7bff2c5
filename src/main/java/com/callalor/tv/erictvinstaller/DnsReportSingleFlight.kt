/*
 * Keeps DNS state reports to one at a time. reserve claims the slot under a lock. finish releases
 * it only for the matching fingerprint and returns whether a different fingerprint arrived in the
 * meantime, so the caller can send another report.
 */
package com.callalor.tv.erictvinstaller

internal class DnsReportSingleFlight {
    private var inFlightFingerprint: String? = null
    private var pending = false

    /**
     * Décide l'échéance et réserve le vol atomiquement. Une demande arrivée
     * pendant un vol est coalescée.
     */
    @Synchronized
    fun reserve(fingerprint: String, shouldStart: () -> Boolean): DnsReportReservation =
        if (inFlightFingerprint != null) {
            if (shouldQueueDnsStateReportWhileInFlight(fingerprint, inFlightFingerprint)) {
                pending = true
            }
            DnsReportReservation.COALESCED
        } else if (!shouldStart()) {
            DnsReportReservation.NOT_DUE
        } else {
            inFlightFingerprint = fingerprint
            DnsReportReservation.START
        }

    @Synchronized
    fun finish(fingerprint: String): Boolean {
        // A mismatched fingerprint leaves the slot and the pending flag untouched.
        if (inFlightFingerprint != fingerprint) return false
        inFlightFingerprint = null
        return pending.also { pending = false }
    }
}
