/*
 * Renders one poster of the related-series row on the series detail screen. Key events pass
 * through a RelatedSeriesKeyHandler built for this index and list. Pressing down from the poster
 * goes to the first people row present, or the primary action. Gaining focus runs a
 * recommendation-select callback and a PosterFocusAction. That action receives the section flags,
 * the measured section tops, the shared one-slot detailSnapJob array, the scope and
 * detailScrollState. Each callback sits in remember with its inputs as keys, so recomposition
 * reuses it until an input changes.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
internal fun LazyItemScope.SeriesDetailPosterItem(
    items: List<PosterEntry>,
    displayRelatedSeries: List<XtreamSeriesInfo>,
    relatedSeriesFocusRequester: FocusRequester,
    directorMembers: List<String>,
    directorPeopleFocusRequester: FocusRequester,
    castMembers: List<String>,
    actorPeopleFocusRequester: FocusRequester,
    primaryActionFocusRequester: FocusRequester,
    onSelectRecommendation: (XtreamSeriesInfo) -> Unit,
    hasDirectors: Boolean,
    hasTrailers: Boolean,
    hasCast: Boolean,
    actorSectionTopPx: MutableState<Float?>,
    directorSectionTopPx: MutableState<Float?>,
    hasRelated: Boolean,
    relatedSectionTopPx: MutableState<Float?>,
    detailSnapJob: Array<Job?>,
    scope: CoroutineScope,
    detailScrollState: ScrollState,
    primaryFocusAnchor: CinematicPrimaryActionFocus,
    trailerThumbnailFocusRequester: FocusRequester,
    index: Int,
) {
    // index must be a valid position in items, or this throws.
    val poster = items[index]
    // Rebuilt only when the index or the related-series list changes.
    val relatedSeriesKeyHandler =
        remember(index, displayRelatedSeries) {
            RelatedSeriesKeyHandler(index, displayRelatedSeries)
        }
    val posterModifier =
        Modifier.onPreviewKeyEvent(relatedSeriesKeyHandler)
    // Only the poster at index 0 takes relatedSeriesFocusRequester, so requests to enter the row
    // land on the first poster.
    PosterCard(
        item = poster,
        modifier = posterModifier,
        focusRequester = if (index == 0) relatedSeriesFocusRequester else null,
        customFocusDown =
            when {
                // Directors win over cast. Example: no directors and two cast members sends focus
                // to actorPeopleFocusRequester. When both lists are empty, focus goes to the
                // primary action.
                directorMembers.isNotEmpty() -> directorPeopleFocusRequester
                castMembers.isNotEmpty() -> actorPeopleFocusRequester
                else -> primaryActionFocusRequester
            },
        customFocusUp = remember { SeriesDetailFocusNoop },
        onFocused = remember(onSelectRecommendation) { SeriesDetailRecommendationSelect(onSelectRecommendation) },
        onFocusedGlobalIndex =
            remember(
                hasDirectors,
                hasTrailers,
                hasCast,
                actorSectionTopPx,
                directorSectionTopPx,
                hasRelated,
                relatedSectionTopPx,
                detailSnapJob,
                scope,
                detailScrollState,
                directorPeopleFocusRequester,
                actorPeopleFocusRequester,
                primaryFocusAnchor,
            ) {
                // Down focus above follows the member lists, while this action is built from the
                // hasDirectors, hasCast, hasTrailers and hasRelated flags.
                PosterFocusAction(
                    hasDirectors = hasDirectors,
                    directorPeopleFocusRequester =
                        directorPeopleFocusRequester,
                    hasCast = hasCast,
                    actorPeopleFocusRequester = actorPeopleFocusRequester,
                    hasTrailers = hasTrailers,
                    trailerThumbnailFocusRequester =
                        trailerThumbnailFocusRequester,
                    detailSnapJob = detailSnapJob,
                    scope = scope,
                    hasRelated = hasRelated,
                    actorSectionTopPx = actorSectionTopPx,
                    directorSectionTopPx = directorSectionTopPx,
                    relatedSectionTopPx = relatedSectionTopPx,
                    detailScrollState = detailScrollState,
                    primaryFocusAnchor = primaryFocusAnchor,
                )
            },
    )
}
