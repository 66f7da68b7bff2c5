package com.callalor.tv.erictvinstaller.iptv

/** Fenêtre de succès récent du résolveur — au-delà → résolveur « absent ». */
const val RESOLVER_RECENT_SUCCESS_MS: Long = 60_000L

/**
 * Nœuds DNS testés ; seuils OK / partiel / KO.
 */
const val DNS_BADGE_NODE_COUNT: Int = 3

/**
 * Fenêtre de grâce : nombre de sondes DNS inopérantes consécutives avant de passer DNS en **KO**.
 */
const val BADGE_KO_AFTER_CONSECUTIVE_ZERO: Int = 2

/** ARGB gris des badges tant qu’aucun résultat n’a encore été stocké. */
const val BADGE_COLOR_PENDING_ARGB: Long = 0xFF9AA3B2L

/** ARGB vert du badge DNS **OK** (≥ [DNS_BADGE_NODE_COUNT] nœuds). */
const val DNS_BADGE_COLOR_OK_ARGB: Long = 0xFF3DDC84L

/** ARGB orange du badge DNS **Partiel** (entre 1 et [DNS_BADGE_NODE_COUNT] nœuds). */
const val DNS_BADGE_COLOR_PARTIAL_ARGB: Long = 0xFFFFA500L

/** ARGB rouge du badge DNS **KO** (0 nœud). */
const val DNS_BADGE_COLOR_KO_ARGB: Long = 0xFFFF4D4FL

/**
 * A null count means no result yet and gives PENDING whatever came before. Zero nodes keep the
 * previous state until the zero streak reaches 2. For example, after OK one zero stays OK and a
 * second zero gives KO.
 */
fun dnsBadgeState(
    lastOkCount: Int?,
    consecutiveZero: Int,
    previous: DnsBadgeState
): DnsBadgeState =
    when {
        lastOkCount == null -> DnsBadgeState.PENDING
        lastOkCount >= DNS_BADGE_NODE_COUNT -> DnsBadgeState.OK
        lastOkCount >= 1 -> DnsBadgeState.PARTIAL
        consecutiveZero >= BADGE_KO_AFTER_CONSECUTIVE_ZERO -> DnsBadgeState.KO
        else -> previous
    }

fun dnsBadgeLabel(state: DnsBadgeState): String =
    when (state) {
        DnsBadgeState.PENDING -> "DNS…"
        DnsBadgeState.OK -> "DNS OK"
        DnsBadgeState.PARTIAL -> "DNS partiel"
        DnsBadgeState.KO -> "DNS KO"
    }

fun dnsBadgeColorArgb(state: DnsBadgeState): Long =
    when (state) {
        DnsBadgeState.PENDING -> BADGE_COLOR_PENDING_ARGB
        DnsBadgeState.OK -> DNS_BADGE_COLOR_OK_ARGB
        DnsBadgeState.PARTIAL -> DNS_BADGE_COLOR_PARTIAL_ARGB
        DnsBadgeState.KO -> DNS_BADGE_COLOR_KO_ARGB
    }

/**
 * Cible de cadence de sonde DNS côté app.
 * Au repos sain, on ralentit la fréquence pour limiter le bruit de polling.
 */
const val DNS_PROBE_DELAY_OK_MS: Long = 15_000L
const val DNS_PROBE_DELAY_OTHER_MS: Long = 5_000L

/**
 * A null count counts as 0, so pending or partial tracks probe every 5 s. Only 3 or more healthy
 * nodes slow probing to 15 s.
 */
fun dnsProbeDelayMs(track: DnsProbeTrack): Long =
    if ((track.lastOkCount ?: 0) >= DNS_BADGE_NODE_COUNT) {
        DNS_PROBE_DELAY_OK_MS
    } else {
        DNS_PROBE_DELAY_OTHER_MS
    }

/**
 * Both ends are inclusive: 0 and 60000 count as recent, and negative ages do not.
 */
fun resolverRecentSuccess(
    lastSuccessAgeMs: Long
): Boolean = lastSuccessAgeMs in 0..RESOLVER_RECENT_SUCCESS_MS

fun internetBadgeState(
    networkPresent: Boolean,
    systemValidated: Boolean,
    resolverRecentSuccess: Boolean,
    dnsNodesOk: Int?,
    consecutiveZero: Int,
    previous: InternetBadgeState
): InternetBadgeState {
    // No network gives KO at once, ignoring the zero streak.
    if (!networkPresent) return InternetBadgeState.KO
    // Any one signal is enough for OK, and a null node count counts as none.
    val signals = systemValidated || resolverRecentSuccess || (dnsNodesOk ?: 0) > 0
    if (!signals) {
        return when {
            consecutiveZero >= BADGE_KO_AFTER_CONSECUTIVE_ZERO -> InternetBadgeState.KO
            // Without signals, an existing OK lasts until the zero streak reaches the KO
            // threshold; any other state stays PENDING.
            previous == InternetBadgeState.OK -> InternetBadgeState.OK
            else -> InternetBadgeState.PENDING
        }
    }
    return InternetBadgeState.OK
}

fun internetBadgeLabel(state: InternetBadgeState): String =
    when (state) {
        InternetBadgeState.PENDING -> "Internet…"
        InternetBadgeState.OK -> "Internet OK"
        InternetBadgeState.KO -> "Internet KO"
    }

fun internetBadgeColorArgb(state: InternetBadgeState): Long =
    when (state) {
        InternetBadgeState.PENDING -> BADGE_COLOR_PENDING_ARGB
        InternetBadgeState.OK -> INTERNET_BADGE_COLOR_OK_ARGB
        InternetBadgeState.KO -> INTERNET_BADGE_COLOR_KO_ARGB
    }

/**
 * Each count of zero or less adds one to the streak, and a single success resets it. For example,
 * 0, 0 gives 2, then 3 gives 0.
 */
fun nextConsecutiveZero(previousConsecutiveZero: Int, okCount: Int): Int =
    if (okCount <= 0) previousConsecutiveZero + 1 else 0

/** ARGB vert du badge « Internet OK ». */
const val INTERNET_BADGE_COLOR_OK_ARGB: Long = 0xFF35C759L

/** ARGB rouge du badge « Internet KO ». */
const val INTERNET_BADGE_COLOR_KO_ARGB: Long = 0xFFFF3B30L
