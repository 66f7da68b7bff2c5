/*
 * Pairs one person credit with the score used to rank it.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class ParsePersonCreditsCandidate(
    val score: Double,
    val credit: TmdbClient.TmdbPersonCredit,
)
