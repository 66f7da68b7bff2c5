/*
 * Immutable capture of a search query, its results and focus position, held by
 * SearchNestedReturnMemory until consumed.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

data class SearchNestedSnapshot(
    val query: String,
    val personHint: TmdbClient.TmdbCastMember? = null,
    val focusType: String? = null,
    val focusIndex: Int = 0,
    val results: List<StreamEntity> = emptyList(),
    val programResults: List<SearchProgramResultUi> = emptyList(),
    val confidencePercent: Int? = null,
)
