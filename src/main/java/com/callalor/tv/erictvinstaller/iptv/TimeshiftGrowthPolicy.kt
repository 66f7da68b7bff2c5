package com.callalor.tv.erictvinstaller.iptv

/**
 * Règles du TS différé qui grandit pendant sa lecture (programme en cours) : relances à la fin du
 * fichier servi, et seeks tenus dans la carte d'origine tant que la suite n'en a pas.
 */
object TimeshiftGrowthPolicy {
    /** Reopens tried at one end of file before giving up. */
    const val REOPEN_ATTEMPTS = 3
    /** Wait before each reopen: the server appends about this much at a time. */
    const val REOPEN_DELAY_MS = 1_000L
    /** HTTP 416: nothing past the asked byte yet. */
    const val RANGE_NOT_SATISFIABLE = 416

    /** A time past the original map's end is held at that end; the seek points come from that map. */
    fun seekTimeInsideOriginalUs(timeUs: Long, originalDurationUs: Long): Long =
        if (originalDurationUs > 0L) timeUs.coerceIn(0L, originalDurationUs) else timeUs.coerceAtLeast(0L)

    /** Why the growth stopped; [failure] counts against the growth path. */
    enum class GiveUp(val label: String, val failure: Boolean) {
        /** The file never grew past its first end. */
        NEVER_GROWS("jamais_grandi", true),
        /** It grew, then stopped growing (programme over, or the server's window). */
        STOPPED("arret", false),
        /** The server refused the reopen. */
        REFUSED("refus", true),
        /** The server ignores byte ranges: a reopen would restart the file. */
        NO_RANGE("sans_plage", true),
    }
}
