/*
 * Handles vertical D-pad moves out of the movie directors row. Key-down Up goes to
 * focusBeforeMovieDirectors, which receives the actor and trailer requesters plus the primary
 * focus anchor. Key-down Down goes to focusAfterMovieDirectors, which receives only the
 * related-movies requester. Each helper's boolean is returned as-is, so the helper decides whether
 * the key is consumed. The snap job holder, section-top pixel states and detail ScrollState are
 * passed to both helpers, so either direction works on the same scroll state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Neither helper is handed a requester for the directors row itself, only requesters for the
 * sections around it.
 */
private class MovieDirectorsKeyHandler(
    private val hasCast: Boolean,
    private val actorPeopleFocusRequester: FocusRequester,
    private val hasTrailers: Boolean,
    private val trailerThumbnailFocusRequester: FocusRequester,
    private val detailSnapJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val hasDirectors: Boolean,
    private val hasRelated: Boolean,
    private val actorSectionTopPxState: MutableState<Int>,
    private val directorSectionTopPxState: MutableState<Int>,
    private val relatedSectionTopPxState: MutableState<Int>,
    private val detailContentScroll: ScrollState,
    private val primaryFocusAnchor: CinematicPrimaryActionFocus,
    private val relatedMoviesFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events and every key other than Up or Down return false, so Left and Right pass
        // on to other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp ->
                focusBeforeMovieDirectors(
                    hasCast = hasCast,
                    actorPeopleFocusRequester = actorPeopleFocusRequester,
                    hasTrailers = hasTrailers,
                    trailerThumbnailFocusRequester = trailerThumbnailFocusRequester,
                    detailSnapJob = detailSnapJob,
                    scope = scope,
                    hasDirectors = hasDirectors,
                    hasRelated = hasRelated,
                    actorSectionTopPxState = actorSectionTopPxState,
                    directorSectionTopPxState = directorSectionTopPxState,
                    relatedSectionTopPxState = relatedSectionTopPxState,
                    detailContentScroll = detailContentScroll,
                    primaryFocusAnchor = primaryFocusAnchor,
                )
            // Only the related-movies requester is passed on this path, so that row is the only
            // focus target Down can request from here.
            Key.DirectionDown ->
                focusAfterMovieDirectors(
                    hasRelated = hasRelated,
                    relatedMoviesFocusRequester = relatedMoviesFocusRequester,
                    detailSnapJob = detailSnapJob,
                    scope = scope,
                    hasTrailers = hasTrailers,
                    hasCast = hasCast,
                    hasDirectors = hasDirectors,
                    actorSectionTopPxState = actorSectionTopPxState,
                    directorSectionTopPxState = directorSectionTopPxState,
                    relatedSectionTopPxState = relatedSectionTopPxState,
                    detailContentScroll = detailContentScroll,
                )
            else -> false
        }
    }
}
