/*
 * Rate-limits repeated work per string key. inspect stamps a key and bumps its count only when due
 * allows it, while deferLocal re-stamps the key without raising its count. Each touched key moves
 * to the end of the map, so the oldest-touched key is evicted first.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class StartupBackgroundIdentityBudget(
    private val cooldownMs: Long = 60_000L,
    private val maxEntries: Int = 96
) {
    private data class Inspection(val atMs: Long, val count: Int)

    private val inspected = LinkedHashMap<String, Inspection>()

    // Backs off after repeated inspections of the same key, capped at five minutes.
    private fun retryDelayMs(count: Int): Long {
        /**
         * With the default cooldown of 60 000, counts 1–6 wait 60 s, count 7 waits 120 s, count 8
         * waits 240 s, and count 9 waits 300 s.
         */
        val initial = cooldownMs.coerceIn(1L, 5 * 60_000L)
        return when {
            count <= 6 -> initial
            count == 7 -> (initial * 2).coerceAtMost(5 * 60_000L)
            count == 8 -> (initial * 4).coerceAtMost(5 * 60_000L)
            else -> 5 * 60_000L
        }
    }

    fun due(key: String, nowMs: Long): Boolean {
        val previous = inspected[key] ?: return true
        // A stored time later than nowMs counts as due at once.
        return nowMs < previous.atMs || nowMs - previous.atMs >= retryDelayMs(previous.count)
    }

    fun inspect(key: String, nowMs: Long): Boolean {
        if (!due(key, nowMs)) return false
        val nextCount = ((inspected.remove(key)?.count ?: 0) + 1).coerceAtMost(9)
        inspected[key] = Inspection(nowMs, nextCount)
        // coerceAtLeast(1) keeps one entry even when maxEntries is zero or negative.
        while (inspected.size > maxEntries.coerceAtLeast(1)) {
            inspected.remove(inspected.keys.first())
        }
        return true
    }

    internal fun size(): Int = inspected.size

    fun deferLocal(key: String, nowMs: Long) {
        val count = inspected.remove(key)?.count ?: 0
        inspected[key] = Inspection(nowMs, count)
        while (inspected.size > maxEntries.coerceAtLeast(1)) {
            inspected.remove(inspected.keys.first())
        }
    }
}
