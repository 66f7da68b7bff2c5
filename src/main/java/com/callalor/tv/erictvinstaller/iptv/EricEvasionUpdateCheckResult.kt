/*
 * Pairs a nullable update prompt with a Long completion timestamp.
 */
package com.callalor.tv.erictvinstaller.iptv

data class EricEvasionUpdateCheckResult(
    val prompt: AppUpdatePrompt?,
    val completedAtMs: Long,
)
