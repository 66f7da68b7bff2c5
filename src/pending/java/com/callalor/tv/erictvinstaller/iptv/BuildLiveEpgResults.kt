/*
 * Passes both arguments unchanged to buildSearchResultEpgUi, giving an Int-keyed EPG map for the
 * filtered results.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

private fun buildLiveEpgResults(
    xmlEpgStore: XmlTvEpgStore,
    filteredSearchResults: List<StreamEntity>
): Map<Int, SearchResultEpgUi> = buildSearchResultEpgUi(
    xmlEpgStore,
    filteredSearchResults
)
