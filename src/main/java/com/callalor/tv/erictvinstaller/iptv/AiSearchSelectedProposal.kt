/*
 * Ties a chosen proposal to its query, its optional response and the full proposal list.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class AiSearchSelectedProposal(
    val query: String,
    val proposal: AiSearchDisplayProposal,
    val response: AppRootAiSearchResponse?,
    val allItems: List<AiSearchDisplayProposal>
)
