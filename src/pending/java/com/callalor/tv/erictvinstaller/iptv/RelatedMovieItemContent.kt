/*
 * Renders one card in the related-movies row and wires up its key handling, focus, long-press and
 * press behaviour. Each handler is built inside remember with keys, so it is reused across
 * recompositions until one of its inputs changes. A long press opens the recommendation. A plain
 * press runs a card action that receives the detail screen's section flags, section positions,
 * snap job slot, scroll state and focus requesters.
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

/**
 * Values are captured at construction, and invoke only reads them. items is indexed per card,
 * while displayRelatedMovies goes to the key handler.
 */
private class RelatedMovieItemContent(
    private val items: List<PosterEntry>,
    private val displayRelatedMovies: List<PosterEntry>,
    private val relatedMoviesFocusRequester: FocusRequester?,
    private val relatedUpFocusRequester: FocusRequester,
    private val onSelectRecommendation: (PosterEntry) -> Unit,
    private val hasDirectors: Boolean,
    private val hasTrailers: Boolean,
    private val hasCast: Boolean,
    private val actorSectionTopPx: MutableState<Float?>,
    private val directorSectionTopPx: MutableState<Float?>,
    private val hasRelated: Boolean,
    private val relatedSectionTopPx: MutableState<Float?>,
    private val detailSnapJob: Array<Job?>,
    private val coroutineScope: CoroutineScope,
    private val detailContentScroll: ScrollState,
    private val primaryFocusAnchor: CinematicPrimaryActionFocus?,
    private val directorPeopleFocusRequester: FocusRequester,
    private val actorPeopleFocusRequester: FocusRequester,
    private val trailerThumbnailFocusRequester: FocusRequester?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, or this lookup throws.
        val entry = items[index]
        PosterCard(
            entry = entry,
            modifier = Modifier.onPreviewKeyEvent(
                remember(index, displayRelatedMovies) {
                    RelatedMoviePreviewKeyHandler(index, displayRelatedMovies)
                }
            ),
            focusRequester = when {
                // Only the first card is attached to the row's focus requester. All other cards
                // get null.
                index == 0 -> relatedMoviesFocusRequester
                else -> null
            },
            upFocusRequester = relatedUpFocusRequester,
            onSelect = remember { RelatedMovieNoOpSelect },
            onLongPress = remember(onSelectRecommendation) {
                RelatedMovieSelectHandler(onSelectRecommendation)
            },
            onPress = remember(
                hasDirectors,
                hasTrailers,
                hasCast,
                actorSectionTopPx,
                directorSectionTopPx,
                hasRelated,
                relatedSectionTopPx,
                detailSnapJob,
                coroutineScope,
                detailContentScroll,
                primaryFocusAnchor
            ) {
                // The section positions are passed as MutableState objects rather than plain
                // floats, so the action can read their current values when it runs.
                RelatedMovieCardAction(
                    hasDirectors = hasDirectors,
                    directorPeopleFocusRequester = directorPeopleFocusRequester,
                    hasCast = hasCast,
                    actorPeopleFocusRequester = actorPeopleFocusRequester,
                    hasTrailers = hasTrailers,
                    trailerThumbnailFocusRequester = trailerThumbnailFocusRequester,
                    detailSnapJob = detailSnapJob,
                    coroutineScope = coroutineScope,
                    hasRelated = hasRelated,
                    actorSectionTopPx = actorSectionTopPx,
                    directorSectionTopPx = directorSectionTopPx,
                    relatedSectionTopPx = relatedSectionTopPx,
                    detailContentScroll = detailContentScroll,
                    primaryFocusAnchor = primaryFocusAnchor
                )
            }
        )
    }
}
