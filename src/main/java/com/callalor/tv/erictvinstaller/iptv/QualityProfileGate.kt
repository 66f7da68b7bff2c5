/*
 * Pairs a pending TMDB open with a single catalog match.
 */
package com.callalor.tv.erictvinstaller.iptv

data class QualityProfileGate(
    val pending: PendingTmdbOpen,
    val option: CatalogTitleIndex.Match
)
