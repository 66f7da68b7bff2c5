package com.callalor.tv.erictvinstaller.iptv

/** Échecs consécutifs de la croissance des TS différés (remis à zéro par une croissance). */
object TimeshiftGrowthRegistry {
    @Volatile private var failures = 0
    @Volatile var lastFailureAtMs = 0L
        private set

    fun noteSuccess() {
        failures = 0
    }

    fun noteFailure(atMs: Long) {
        failures++
        lastFailureAtMs = atMs
    }

    fun consecutiveFailureCount(): Int = failures
}
