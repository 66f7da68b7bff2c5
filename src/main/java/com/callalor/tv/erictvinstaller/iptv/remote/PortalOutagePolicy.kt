package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Détecteur de panne soutenue du portail.
 *
 * Un échec de connexion déclenche une évaluation forcée si [minFailures]
 * échecs consécutifs couvrent au moins [minSpanMs], avec un anti-rebond de
 * [cooldownMs]. La première réponse remet tout à zéro.
 */
class PortalOutagePolicy(
    private val minFailures: Int = 3,
    private val minSpanMs: Long = 30_000,
    private val cooldownMs: Long = 120_000,
) {
    private var failures = 0
    private var firstFailureAtMs = 0L
    /**
     * Half of Long.MIN_VALUE keeps nowMs minus this from overflowing, so the first trigger always
     * clears the cooldown.
     */
    private var lastTriggerAtMs = Long.MIN_VALUE / 2

    /** Appelé à chaque échec réseau. */
    @Synchronized
    fun onNetworkFailure(nowMs: Long): Boolean {
        if (failures == 0) firstFailureAtMs = nowMs
        failures += 1
        // With the defaults, failures at 0 s, 10 s and 30 s trigger on the third, since the 30000
        // ms span is reached. During the cooldown the count keeps growing.
        if (failures < minFailures) return false
        if (nowMs - firstFailureAtMs < minSpanMs) return false
        if (nowMs - lastTriggerAtMs < cooldownMs) return false
        lastTriggerAtMs = nowMs
        // The streak resets only after a trigger or a response.
        failures = 0
        firstFailureAtMs = 0L
        return true
    }

    /** Appelé à la réponse du portail (panne terminée). */
    @Synchronized
    fun onResponse() {
        failures = 0
        firstFailureAtMs = 0L
    }

    @Synchronized
    fun consecutiveFailures(): Int = failures
}
