/*
 * Immutable value pairing an interest with a title list and a revision number.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class StartupBackgroundIdentityWork(
    val interest: StartupFocusedIdentityInterest,
    val titles: List<String>,
    val revision: Long
)
