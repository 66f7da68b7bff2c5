/*
 * Bundles programs with their fetch time, a nullable error, a source key and a time window;
 * fallbackAttempted defaults to true.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ProgramGuideInternalEpgCacheEntry(
    val programs: List<EpgProgram>,
    val fetchedAtMs: Long,
    val error: String?,
    val sourceKey: String,
    val windowStartMs: Long,
    val windowEndMs: Long,
    val fallbackAttempted: Boolean = true,
)
