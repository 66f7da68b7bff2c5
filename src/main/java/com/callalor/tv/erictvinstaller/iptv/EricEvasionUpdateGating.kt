/*
 * Provides pure timing and gating helpers for the update check. They work out the wait before the
 * next check, a per-install jitter that spreads installs apart, whether a check is throttled,
 * whether an update is mandatory and whether the prompt may show. Checks are spaced five minutes
 * apart plus up to 30 seconds of jitter.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

const val ERIC_EVASION_UPDATE_LAST_CHECK_PREF_KEY = "eric_evasion_update_last_check_ms"
const val ERIC_EVASION_UPDATE_MAX_JITTER_MS = 30000L
const val ERIC_EVASION_UPDATE_PERIODIC_TICK_MS = 300000L
const val ERIC_EVASION_UPDATE_RECHECK_MIN_INTERVAL_MS = 300000L

fun isWithinEricEvasionFirstInstallGrace(context: Context): Boolean =
    appFirstInstallGraceRemainingMs(context) > 0L

fun ericEvasionUpdateDelayUntilNextCheck(
    lastCheckMs: Long,
    nowMs: Long,
    jitterMs: Long
): Long {
    val safeJitter = jitterMs.coerceIn(0L, ERIC_EVASION_UPDATE_MAX_JITTER_MS)
    // An unknown or future last check waits a full tick. For example, last 1,000, now 121,000 and
    // jitter 5,000 give 300,000 − 120,000 + 5,000 = 185,000.
    return if (lastCheckMs <= 0L || nowMs <= 0L || nowMs < lastCheckMs) {
        safeJitter + ERIC_EVASION_UPDATE_PERIODIC_TICK_MS
    } else {
        ERIC_EVASION_UPDATE_PERIODIC_TICK_MS
            .minus(nowMs - lastCheckMs)
            .coerceAtLeast(0L) + safeJitter
    }
}

// Deterministic per-install jitter in [0, ERIC_EVASION_UPDATE_MAX_JITTER_MS].
fun ericEvasionUpdateStableJitterMs(context: Context): Long {
    val firstInstallTimeMs = appFirstInstallTimeMs(context)
    val packageWeight = context.packageName.hashCode().toLong()
    // Kotlin's % keeps the dividend's sign, so a negative result is shifted up by 30,001 to land
    // in range.
    val raw = (firstInstallTimeMs xor packageWeight) % (ERIC_EVASION_UPDATE_MAX_JITTER_MS + 1L)
    return if (raw >= 0L) raw else raw + (ERIC_EVASION_UPDATE_MAX_JITTER_MS + 1L)
}

/**
 * Held back until the priority gate's first eligible check has finished and no priority message is
 * active.
 */
fun canShowEricEvasionUpdatePrompt(
    promptAvailable: Boolean,
    hiddenForPlayback: Boolean,
    priorityGate: IptvAdminPriorityUpdateGateState
): Boolean = promptAvailable &&
    !hiddenForPlayback &&
    priorityGate.firstEligibleCheckCompleted &&
    !priorityGate.messageActive

/**
 * Only when the installed build is below the minimum and the remote build meets it; any
 * non-positive code makes it optional.
 */
fun ericEvasionUpdateIsMandatory(
    installedCode: Long,
    remoteCode: Long,
    minVersionCode: Long
): Boolean = minVersionCode > 0L &&
    installedCode > 0L &&
    remoteCode > 0L &&
    installedCode < minVersionCode &&
    remoteCode >= minVersionCode

fun shouldThrottleEricEvasionUpdateCheck(
    lastCheckMs: Long,
    nowMs: Long
): Boolean = lastCheckMs > 0L &&
    nowMs > 0L &&
    nowMs >= lastCheckMs &&
    nowMs - lastCheckMs < ERIC_EVASION_UPDATE_RECHECK_MIN_INTERVAL_MS
