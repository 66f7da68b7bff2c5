/*
 * Immutable value pairing an integer id with its titles and an optional year.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class StartupAvailabilityWork(
    val id: Int,
    val titles: List<String>,
    val year: Int?
)
