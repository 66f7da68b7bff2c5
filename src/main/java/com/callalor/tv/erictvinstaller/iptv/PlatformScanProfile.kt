/*
 * Groups the warmup, budget and batch sizes that tune a platform scan.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PlatformScanProfile(
    val warmupMinPerGroup: Int,
    val initialScanBudget: Int,
    val backgroundBatchSize: Int,
    val uiFlushBatchSize: Int,
)
