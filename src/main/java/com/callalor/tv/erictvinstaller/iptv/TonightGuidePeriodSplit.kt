/*
 * Pairs two index lists, one named evening and one night.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TonightGuidePeriodSplit(
    val eveningIndices: List<Int>,
    val nightIndices: List<Int>
)
