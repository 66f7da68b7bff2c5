/*
 * Orders local results and then removes the streams that the visibility state hides.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlin.jvm.internal.Ref

suspend fun loadLocalResults(
    contentVisibilityState: ContentVisibilityState,
    globalSearchAiMode: Boolean,
    localResultsRaw: List<StreamEntity>,
    _norm: String,
    aiYearHint: Ref.ObjectRef<Int?>,
): List<StreamEntity> {
    // Steps run inside out. AI mode keeps the raw order, otherwise results are sorted by relevance
    // to _norm. The year step then uses the current aiYearHint value, and filtering comes last.
    return ContentVisibilityFilter.filterStreamEntities(
        contentVisibilityState,
        appRootPrioritizeYearMatches(
            if (globalSearchAiMode) localResultsRaw else appRootSortSearchResultsByRelevance(_norm, localResultsRaw),
            aiYearHint.element,
        ),
    )
}
