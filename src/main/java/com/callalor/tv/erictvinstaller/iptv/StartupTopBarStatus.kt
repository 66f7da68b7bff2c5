/*
 * Holds the startup top bar's values: version label, internet and DNS badges, and DNS color.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.graphics.Color

data class StartupTopBarStatus(
    val appVersionLabel: String,
    val internetReady: InternetBadgeState,
    val dnsStatusOk: DnsBadgeState,
    val dnsStatusColor: Color
)
