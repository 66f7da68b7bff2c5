/*
 * Pairs a catch-up program with the day and program indices it was found at.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ReplayShortcutMatch(
    val dayIndex: Int,
    val programIndex: Int,
    val program: XtreamCatchupProgram,
)
