/*
 * Formats an availability diagnostic as a single key=value log line, where media and reason print
 * through their own toString.
 */
package com.callalor.tv.erictvinstaller.iptv

/** Availability diagnostic limited to identifiers and reasons; titles and secrets are excluded. */
internal data class StartupAvailabilityDiagnostic(
    val scope: String,
    val media: StartupDiagnosticMedia,
    val tmdbId: Int,
    val reason: StartupAvailabilityReason,
    val candidateId: Int? = null,
    val candidateCount: Int? = null,
    val retryInMs: Long? = null,
) {
    /**
     * Null optional fields print as a dash, so every line keeps the same seven keys in a fixed
     * order.
     */
    fun safeLine(): String {
        val selected = candidateId?.toString() ?: "-"
        val count = candidateCount?.toString() ?: "-"
        val retry = retryInMs?.toString() ?: "-"
        return "scope=$scope type=$media tmdb=$tmdbId reason=$reason candidate=$selected count=$count retryMs=$retry"
    }
}
