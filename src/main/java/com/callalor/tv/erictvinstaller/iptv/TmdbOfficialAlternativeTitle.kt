/*
 * Pairs an alternative title with the country it applies to.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class TmdbOfficialAlternativeTitle(
    val country: String,
    val title: String
)
