/*
 * Holds the version texts, detail, signature and mandatory flag for one update offer.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AppUpdatePrompt(
    val versionLabel: String,
    val installedLabel: String,
    val detail: String,
    val signature: Long,
    val mandatory: Boolean = false
)
