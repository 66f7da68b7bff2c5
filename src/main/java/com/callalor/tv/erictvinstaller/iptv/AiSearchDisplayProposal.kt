/*
 * Bundles one AI answer item with its matched stream, if any, its EPG data and whether it came
 * from a local result.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal data class AiSearchDisplayProposal(
    val item: AppRootAiSearchAnswerItem,
    val matchedStream: StreamEntity?,
    val epg: SearchResultEpgUi?,
    val fromLocalResult: Boolean,
)
