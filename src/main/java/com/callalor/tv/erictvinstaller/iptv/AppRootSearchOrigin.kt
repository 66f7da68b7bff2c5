package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/* Aller-retour de la recherche : section et profondeur d'origine, fenêtre de résultats à retrouver. */

/**
 * Notes where a search is opened from and returns [section]. A search opened from inside SEARCH
 * keeps the outer origin, so leaving that outer search still goes back where the user came from.
 */
internal fun rememberSearchOrigin(
    section: Section,
    depth: Int,
    secState: MutableState<Section?>,
    depthState: MutableState<Int>
): Section {
    if (section != Section.SEARCH) {
        secState.value = section
        depthState.value = depth
    }
    return section
}

/**
 * The search to come back to from a nested search. Only a classic search on screen ([origin]
 * SEARCH) keeps its results window; an AI answer is not restored on return, so it keeps its query
 * only, and from another section there is no search to come back to.
 */
internal fun searchNestedSnapshot(
    origin: Section,
    query: String,
    aiMode: Boolean,
    personHint: TmdbClient.TmdbCastMember?,
    restoreFocusType: String?,
    restoreFocusIndex: Int,
    results: List<StreamEntity>,
    programResults: List<SearchProgramResultUi>,
    confidencePercent: Int?
): SearchNestedSnapshot = when {
    origin != Section.SEARCH -> SearchNestedSnapshot(query = "")
    aiMode -> SearchNestedSnapshot(query = query)
    else -> SearchNestedSnapshot(
        query = query,
        personHint = personHint,
        focusType = restoreFocusType,
        focusIndex = restoreFocusIndex,
        results = results,
        programResults = programResults,
        confidencePercent = confidencePercent
    )
}

/**
 * Leaves the search. With [backToEarlierSearch] (the nested search's snapshot was restored) the
 * earlier search comes back and keeps its origin; otherwise the origin section opens again at its
 * pane depth, or at depth 0 when [restoresDetail] brings a VOD or series detail back, since a
 * detail shows on the content pane. The origin is then forgotten.
 */
internal fun leaveSearchToOrigin(
    secState: MutableState<Section?>,
    depthBeforeState: MutableState<Int>,
    depthState: MutableState<Int>,
    restoresDetail: Boolean,
    backToEarlierSearch: Boolean,
    go: (Section) -> Unit
) {
    if (backToEarlierSearch) {
        depthState.value = 0
        go(Section.SEARCH)
        return
    }
    val origin = secState.value ?: Section.HOME
    val depth = if (restoresDetail) 0 else depthBeforeState.value
    secState.value = null
    depthBeforeState.value = 0
    go(origin)
    depthState.value = depth
}
