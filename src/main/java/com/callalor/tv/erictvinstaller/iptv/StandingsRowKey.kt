/*
 * Builds lazy-list keys by passing each index and its row to the supplied key function.
 */
package com.callalor.tv.erictvinstaller.iptv

class StandingsRowKey(
    private val key: (Int, SportsResultsStandingsRow) -> Any,
    private val items: List<SportsResultsStandingsRow>,
) : Function1<Int, Any> { override operator fun invoke(it: Int): Any = key(it, items[it]) }
