/*
 * Holds two millisecond bounds; the constructor does not check their order.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class AppRootAiProgramTimeWindow(
    val fromMs: Long,
    val toMs: Long
)
