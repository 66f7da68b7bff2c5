/*
 * Defines the acknowledgement key format, prefix plus scope plus ":" plus series id, together with
 * the rules for building, parsing, merging and expiring acknowledgement timestamps. The store uses
 * these to validate each key before reading or writing, and to drop stale entries.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.math.max

const val SERIES_UPDATE_ACK_KEY_PREFIX = "series_update_ack_v1:"

fun isSeriesUpdateAcknowledgementNamespaceKey(key: String): Boolean =
    key.startsWith(SERIES_UPDATE_ACK_KEY_PREFIX)

fun seriesUpdateAcknowledgementStorageKey(scopeId: String, seriesId: Int): String {
    val parsedScope = scopeId.trim()
    // An empty string marks invalid input; callers check isBlank before reading or writing.
    if (!UserDataScope.isScoped(parsedScope) || seriesId <= 0) return ""
    return "$SERIES_UPDATE_ACK_KEY_PREFIX$parsedScope:$seriesId"
}

fun parseSeriesUpdateAcknowledgementKey(key: String): SeriesUpdateAcknowledgementKey? {
    if (!isSeriesUpdateAcknowledgementNamespaceKey(key)) return null
    val rest = key.removePrefix(SERIES_UPDATE_ACK_KEY_PREFIX)
    val separator = rest.lastIndexOf(':')
    // Splitting at the last colon keeps a scope containing colons whole; an empty scope part or an
    // empty id part returns null.
    if (separator <= 0 || separator >= rest.lastIndex) return null
    val scope = rest.substring(0, separator).trim()
    val seriesId = rest.substring(separator + 1).toIntOrNull() ?: return null
    return if (UserDataScope.isScoped(scope) && seriesId > 0) {
        SeriesUpdateAcknowledgementKey(scopeId = scope, seriesId = seriesId)
    } else {
        null
    }
}

/**
 * Negative inputs count as zero, so the result is never below 0.
 */
fun newerSeriesUpdateAcknowledgement(first: Long, second: Long): Long =
    max(first.coerceAtLeast(0L), second.coerceAtLeast(0L))

fun mergeSeriesUpdateAcknowledgementMaps(
    first: Map<String, Long>,
    second: Map<String, Long>,
    nowMs: Long
): Map<String, Long> {
    val out = HashMap<String, Long>()
    fun mergeFrom(source: Map<String, Long>) {
        source.forEach { (key, value) ->
            if (parseSeriesUpdateAcknowledgementKey(key) == null ||
                isExpiredSeriesUpdateAcknowledgement(value, nowMs)
            ) {
                return@forEach
            }
            // The larger value wins when both maps hold a key, so swapping first and second gives
            // the same result.
            val current = out[key] ?: 0L
            if (value > current) out[key] = value
        }
    }
    mergeFrom(first)
    mergeFrom(second)
    return out
}

// Acknowledgements older than the 15-day retention window are treated as expired.
fun isExpiredSeriesUpdateAcknowledgement(acknowledgedModifiedAtMs: Long, nowMs: Long): Boolean {
    if (acknowledgedModifiedAtMs <= 0L) return true
    val oneDayMs = 24L * 60L * 60L * 1000L
    val retentionMs = 15L * oneDayMs
    // Until the window has passed since the epoch, no positive value expires. Otherwise, with now
    // at day 20 the cutoff is day 5, so a value at day 4 expires.
    if (nowMs <= retentionMs) return false
    return acknowledgedModifiedAtMs < nowMs - retentionMs
}
