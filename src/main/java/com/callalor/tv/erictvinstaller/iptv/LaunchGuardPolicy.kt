package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.remote.PlayingStateStore

/**
 * Politique pure du garde de lancement.
 * Décide si le lancement peut partir ou doit ATTENDRE (jamais de boucle bloquante ici).
 */
internal object LaunchGuardPolicy {
    enum class RegistryStep {
        NOT_ARMED,            // pas enforce → rien à faire
        DECIDE_ON_FRESH,      // décision immédiate sur le verdict frais, aucune attente
        WAIT_FOR_HEARTBEAT,   // attendre le prochain heartbeat
        PROVIDER_FALLBACK_NOW // pas de verdict frais, fenêtre de grâce en cours
    }

    fun registryStep(
        fresh: PlayingStateStore.PresenceVerdict?,
        last: PlayingStateStore.PresenceVerdict?,
        nowMs: Long,
        graceUntilMs: Long,
        freshForLaunchMs: Long
    ): RegistryStep {
        // A fresh verdict wins over the last one; both null gives NOT_ARMED.
        val cached = fresh ?: last
        if (cached?.enforce != true) return RegistryStep.NOT_ARMED
        val inGrace = nowMs < graceUntilMs
        // Within grace any fresh verdict decides regardless of age; otherwise age must be at most
        // freshForLaunchMs, e.g. 3000 passes at limit 3000.
        if (fresh != null && (nowMs - fresh.atMs <= freshForLaunchMs || inGrace)) {
            return RegistryStep.DECIDE_ON_FRESH
        }
        if (fresh == null && inGrace) return RegistryStep.PROVIDER_FALLBACK_NOW
        // Reached for a stale fresh verdict outside grace, or none outside grace.
        return RegistryStep.WAIT_FOR_HEARTBEAT
    }
}
