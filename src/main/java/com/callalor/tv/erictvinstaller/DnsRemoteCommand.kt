package com.callalor.tv.erictvinstaller

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Only a higher version, or an equal version with a new non-blank target key, is processed. A
 * blank key never re-triggers.
 */
internal fun shouldProcessDnsRemoteTarget(
    version: Int,
    targetKey: String,
    appliedVersion: Int,
    appliedTargetKey: String?,
): Boolean = version > appliedVersion ||
    (version == appliedVersion && targetKey.isNotBlank() && targetKey != appliedTargetKey)

/**
 * Décide s'il faut envoyer l'état effectif au serveur :
 * - nouveau fingerprint → toujours,
 * - aucun succès enregistré → on envoie,
 * - même fingerprint mais heartbeat dépassé → on renvoie,
 * - horloge qui recule → on renvoie immédiatement.
 */
internal fun shouldReportDnsState(
    fingerprint: String,
    lastFingerprint: String?,
    nowMs: Long,
    lastSuccessAtMs: Long,
    heartbeatMs: Long,
): Boolean = fingerprint != lastFingerprint ||
    lastSuccessAtMs <= 0L ||
    nowMs < lastSuccessAtMs ||
    nowMs - lastSuccessAtMs >= heartbeatMs

/** True si une nouvelle demande peut réellement partir maintenant. */
internal fun shouldAttemptDnsStateReport(
    fingerprint: String,
    lastAttemptFingerprint: String?,
    nowMs: Long,
    lastAttemptAtMs: Long,
    nextAttemptAtMs: Long,
): Boolean = fingerprint != lastAttemptFingerprint ||
    lastAttemptAtMs <= 0L ||
    nowMs < lastAttemptAtMs ||
    nextAttemptAtMs <= 0L ||
    nowMs >= nextAttemptAtMs

/** Décalage stable pour étaler les retries sans ajouter d'aléa. */
internal fun stableDnsReportJitterMs(seed: String, windowMs: Long): Long {
    if (windowMs <= 0L) return 0L
    // Masking to 31 bits keeps the hash non-negative, so the result stays in 0 until windowMs.
    return (seed.hashCode().toLong() and Int.MAX_VALUE.toLong()) % windowMs
}

/** Backoff exponentiel + jitter, borné par [maxMs]. */
internal fun dnsReportBackoffMs(
    failureCount: Int,
    baseMs: Long,
    maxMs: Long,
    jitterMs: Long,
): Long {
    val base = baseMs.coerceAtLeast(1L)
    // A maxMs below base is raised to base, so the delay is never below base.
    val cap = maxMs.coerceAtLeast(base)
    var delay = base
    // A failureCount of 1 or less gives base. Each extra failure doubles it, at most 30 times. For
    // example, base 1000, max 8000 and 3 failures give 4000.
    repeat((failureCount - 1).coerceIn(0, 30)) {
        // Testing cap / 2 first keeps the doubling from overflowing.
        delay = if (delay >= cap / 2L) cap else (delay * 2L).coerceAtMost(cap)
    }
    // Negative jitter is dropped. Jitter is added after capping, so the result can exceed maxMs.
    return delay + jitterMs.coerceAtLeast(0L)
}

/**
 * Only these two preference keys return true. Null or any other key gives false.
 */
internal fun shouldReportDnsStateImmediatelyForIptvPreference(key: String?): Boolean =
    key == "xtream_profiles_json" ||
        key == "xtream_active_profile_id"

/** Coalescing : un autre fingerprint arrivé pendant un envoi en cours est mis en attente. */
internal fun shouldQueueDnsStateReportWhileInFlight(
    currentFingerprint: String,
    inFlightFingerprint: String?,
): Boolean = inFlightFingerprint != null && currentFingerprint != inFlightFingerprint

/** N'accepte la réponse que si la requête n'avait pas d'abonnement ou visait l'abonnement actif. */
internal fun isDnsRemoteResponseForActiveSubscription(
    requestSubscriptionId: String,
    activeSubscriptionId: String?,
): Boolean = requestSubscriptionId.isBlank() || requestSubscriptionId == activeSubscriptionId

/**
 * La confirmation n'est fraîche que si le service vit, que la cible correspond
 * au broadcast et qu'une confirmation ou un broadcast est postérieur à `pendingAt`.
 */
internal fun isDnsRemotePendingConfirmationFresh(
    serviceAlive: Boolean,
    targetMatchesBroadcast: Boolean,
    pendingAt: Long,
    establishedAt: Long,
    activeBroadcastAt: Long,
): Boolean = serviceAlive &&
    targetMatchesBroadcast &&
    pendingAt > 0L &&
    (establishedAt >= pendingAt || activeBroadcastAt >= pendingAt)
