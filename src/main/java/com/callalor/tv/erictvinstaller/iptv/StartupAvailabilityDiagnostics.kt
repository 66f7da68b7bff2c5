/*
 * Provides a single entry point for startup availability diagnostics, backed by one ledger built
 * with its default limits of 96 entries and 120 emits per minute.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object StartupAvailabilityDiagnostics {
    private val ledger = StartupAvailabilityDiagnosticLedger()

    @Suppress("UNUSED_PARAMETER")
    fun record(
        scope: String,
        type: ContentType,
        tmdbId: Int,
        reason: StartupAvailabilityReason,
        candidateId: Int? = null,
        candidateCount: Int? = null,
        retryInMs: Long? = null
    ) {
        // Enregistrement désactivé : l'appel est accepté puis ignoré.
    }

}
