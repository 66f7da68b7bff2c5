/*
 * Gives every standings row the same content type, "standings_row", whatever its index.
 */
package com.callalor.tv.erictvinstaller.iptv

class StandingsRowContentType(
    private val items: List<SportsResultsStandingsRow>,
) : Function1<Int, String> { override operator fun invoke(it: Int): String { items[it]; return "standings_row" } }
