/*
 * Marks the warmup dialog as open for a content type, optionally as a relaunch.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PlatformWarmupDialogState(
    val type: ContentType,
    val relaunch: Boolean = false,
)
