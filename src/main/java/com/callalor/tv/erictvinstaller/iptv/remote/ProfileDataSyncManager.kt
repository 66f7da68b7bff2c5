package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Dirty may be cleared only if no revision happened after the package was built.
 */
fun profileDataNoOpCommitPolicy(
    revisionAtBuild: Long,
    currentRevision: Long,
    lastSuccessfulPushMs: Long,
): ProfileDataNoOpCommitPolicy = ProfileDataNoOpCommitPolicy(
    canClearDirty = revisionAtBuild == currentRevision,
    lastSuccessfulPushMs = lastSuccessfulPushMs,
)

fun profileDataTrailingDelayMs(
    nowMs: Long,
    lastSuccessfulPushMs: Long,
    minIntervalMs: Long = 600_000L,
): Long {
    // No successful push yet: no wait.
    if (lastSuccessfulPushMs <= 0L) return 0L
    return (lastSuccessfulPushMs + minIntervalMs - nowMs).coerceAtLeast(0L)
}

fun chooseProfileDataTrailingDeadline(
    existingDeadlineMs: Long,
    requestedDeadlineMs: Long,
): Long {
    // 0 or less means unset; otherwise the earliest wins, e.g. 5000 vs 3000 → 3000.
    if (existingDeadlineMs <= 0L) return requestedDeadlineMs
    if (requestedDeadlineMs <= 0L) return existingDeadlineMs
    return minOf(existingDeadlineMs, requestedDeadlineMs)
}
