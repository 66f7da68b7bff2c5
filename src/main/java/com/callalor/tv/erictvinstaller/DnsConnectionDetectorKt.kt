/*
 * Pure decision rules over plain values; DnsConnectionDetector reads device fields, preference
 * flags and timestamps and passes them here. A session is confirmed only when every flag is true,
 * establishedAt is above zero and readyAt is not before it. A response counts as recent when nowMs
 * minus its time falls in 0..maxAgeMs, so a timestamp in the future fails.
 */
@file:JvmName("DnsConnectionDetectorKt")

package com.callalor.tv.erictvinstaller

import android.os.Build

internal fun isFireTvFirstGenerationStatusTarget(
    hasFireTvFeature: Boolean,
    manufacturer: String,
    model: String,
    sdkInt: Int
): Boolean {
    if (!hasFireTvFeature || !manufacturer.equals("Amazon", ignoreCase = true)) return false
    return when {
        // Each model matches exactly one SDK level: AFTSS on SDK 28 passes, while on 29 it fails.
        model.equals("AFTSS", ignoreCase = true) -> sdkInt == Build.VERSION_CODES.P
        model.equals("AFTMM", ignoreCase = true) -> sdkInt == Build.VERSION_CODES.N_MR1
        else -> false
    }
}

/** Table pure de sélection de l'état UI. */
internal fun resolveDnsUiActiveState(
    fireTvFirstGenerationTarget: Boolean,
    polledActive: Boolean,
    broadcastActive: Boolean?,
    confirmedSession: Boolean
): Boolean {
    if (fireTvFirstGenerationTarget) return confirmedSession
    // A null broadcast value falls back to the polled value.
    return broadcastActive ?: polledActive
}

/** Vérité pure de confirmation. Tous les signaux sont nécessaires ensemble. */
internal fun isConfirmedDnsSessionState(
    enabled: Boolean,
    running: Boolean,
    serviceAlive: Boolean,
    establishedAt: Long,
    readyAt: Long
): Boolean =
    enabled &&
        running &&
        serviceAlive &&
        establishedAt > 0L &&
        readyAt >= establishedAt

/** Vrai si la dernière réponse date de 0 à [maxAgeMs] ms avant [nowMs]. */
internal fun isRecentConfirmedDnsResponseState(
    confirmedSession: Boolean,
    lastSuccessfulResponseAt: Long,
    nowMs: Long,
    maxAgeMs: Long
): Boolean =
    confirmedSession &&
        lastSuccessfulResponseAt > 0L &&
        maxAgeMs > 0L &&
        nowMs - lastSuccessfulResponseAt in 0L..maxAgeMs
