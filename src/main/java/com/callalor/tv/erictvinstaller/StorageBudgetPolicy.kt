package com.callalor.tv.erictvinstaller

import kotlin.math.max

/**
 * Storage sizing policy for the Coil disk cache, bounded by the free space
 * left on the partition.
 */
object StorageBudgetPolicy {
    private const val MIB = 1024L * 1024L
    private const val MIN_SYSTEM_RESERVE_BYTES = 256L * MIB

    /** Returns a bounded Coil disk-cache byte budget for the current device. */
    fun coilDiskCacheBytes(
        totalBytes: Long,
        availableBytes: Long,
        isAmazonFireTv: Boolean,
    ): Long {
        val total = totalBytes.coerceAtLeast(0L)
        // The upper bound never falls below available, so only a negative value changes (to zero).
        val available = availableBytes.coerceIn(0L, total.coerceAtLeast(availableBytes))

        // Reserve at least 256 MiB or 5 % of the partition before sizing the cache.
        val systemReserve = max(MIN_SYSTEM_RESERVE_BYTES, total / 20L)
        val usable = (available - systemReserve).coerceAtLeast(0L)

        val deviceMax = when {
            // An unknown total of 0 lands in the 96 MiB tier.
            total in 1L..(8L shl 30) -> 48L
            total <= 16L shl 30 -> 96L
            else -> 150L
        } * MIB
        val platformMax = if (isAmazonFireTv) 64L * MIB else 150L * MIB
        val maxCache = minOf(deviceMax, platformMax)

        val lowFreeTarget = when {
            available < 128L * MIB -> 4L * MIB
            available < 256L * MIB -> 8L * MIB
            available < 512L * MIB -> 16L * MIB
            available < 1L shl 30 -> 32L * MIB
            available < 2L shl 30 -> 64L * MIB
            available < 4L shl 30 -> 128L * MIB
            else -> maxCache
        }

        val usableTarget = (usable / 20L).coerceAtLeast(4L * MIB)
        // Example: 32 GiB total, 3 GiB free, not Fire TV. The reserve is about 1,638 MiB and
        // usable about 1,434 MiB, so the result is about 72 MiB, under the 128 MiB and 150 MiB
        // caps. It never goes below 4 MiB, even with nothing usable.
        return minOf(maxCache, lowFreeTarget, usableTarget).coerceAtLeast(4L * MIB)
    }
}
