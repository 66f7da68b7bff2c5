/*
 * Sorts the fast local results by relevance to _norm. All ranking is left to
 * appRootSortSearchResultsByRelevance.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

suspend fun rankFastLocalResults(
    _norm: String,
    fastLocalResults: List<StreamEntity>,
): List<StreamEntity> = appRootSortSearchResultsByRelevance(_norm, fastLocalResults)
