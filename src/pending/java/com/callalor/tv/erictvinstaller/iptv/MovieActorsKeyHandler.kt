/*
 * Handles vertical D-pad moves out of the movie actors row on the detail screen. Key-down Up is
 * delegated to focusBeforeMovieActors and key-down Down to focusAfterMovieActors, and the boolean
 * each returns becomes the consumed result. Both helpers get the same snap job holder, coroutine
 * scope, section-top pixel states and detail ScrollState. Only the Up path gets the primary focus
 * anchor and the trailer requester, and only the Down path gets the director and related-movies
 * requesters.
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
 * Holds no state of its own. The Array<Job?> and the MutableStates are references shared with the
 * caller, so anything the helpers store in them outlives this call.
 */
private class MovieActorsKeyHandler(
    private val hasTrailers: Boolean,
    private val trailerThumbnailFocusRequester: FocusRequester,
    private val detailSnapJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val hasCast: Boolean,
    private val hasDirectors: Boolean,
    private val hasRelated: Boolean,
    private val actorSectionTopPxState: MutableState<Int>,
    private val directorSectionTopPxState: MutableState<Int>,
    private val relatedSectionTopPxState: MutableState<Int>,
    private val detailContentScroll: ScrollState,
    private val primaryFocusAnchor: CinematicPrimaryActionFocus,
    private val directorPeopleFocusRequester: FocusRequester,
    private val relatedMoviesFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are never consumed, so only the press of a key can trigger a move.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp ->
                focusBeforeMovieActors(
                    hasTrailers = hasTrailers,
                    trailerThumbnailFocusRequester = trailerThumbnailFocusRequester,
                    detailSnapJob = detailSnapJob,
                    scope = scope,
                    hasCast = hasCast,
                    hasDirectors = hasDirectors,
                    hasRelated = hasRelated,
                    actorSectionTopPxState = actorSectionTopPxState,
                    directorSectionTopPxState = directorSectionTopPxState,
                    relatedSectionTopPxState = relatedSectionTopPxState,
                    detailContentScroll = detailContentScroll,
                    primaryFocusAnchor = primaryFocusAnchor,
                )
            // No actor or trailer requester is passed here, so this path can only request focus on
            // the director or related-movies requesters it receives.
            Key.DirectionDown ->
                focusAfterMovieActors(
                    hasDirectors = hasDirectors,
                    directorPeopleFocusRequester = directorPeopleFocusRequester,
                    hasRelated = hasRelated,
                    relatedMoviesFocusRequester = relatedMoviesFocusRequester,
                    detailSnapJob = detailSnapJob,
                    scope = scope,
                    hasTrailers = hasTrailers,
                    hasCast = hasCast,
                    actorSectionTopPxState = actorSectionTopPxState,
                    directorSectionTopPxState = directorSectionTopPxState,
                    relatedSectionTopPxState = relatedSectionTopPxState,
                    detailContentScroll = detailContentScroll,
                )
            else -> false
        }
    }
}
