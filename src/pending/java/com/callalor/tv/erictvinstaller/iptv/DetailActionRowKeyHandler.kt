/*
 * Routes the Down key from the detail screen's action row to the first movie detail section below
 * it. The handler only filters the event. Choosing among trailers, cast, directors and related
 * movies, along with any snapping or scrolling, is left to
 * focusFirstMovieDetailSectionFromActionRow, which receives every constructor value unchanged. The
 * Job holder array and the section-top MutableStates are references shared with the caller, so
 * whatever one key press stores in them is seen by later presses.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Used as a Compose key-event callback: returning true consumes the event, and returning false
 * lets it continue to other handlers.
 */
private class DetailActionRowKeyHandler(
    private val focusManager: FocusManager,
    private val hasTrailers: Boolean,
    private val trailerThumbnailFocusRequester: FocusRequester,
    private val hasCast: Boolean,
    private val actorPeopleFocusRequester: FocusRequester,
    private val hasDirectors: Boolean,
    private val directorPeopleFocusRequester: FocusRequester,
    private val hasRelated: Boolean,
    private val relatedMoviesFocusRequester: FocusRequester,
    private val detailSnapJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val actorSectionTopPxState: MutableState<Int>,
    private val directorSectionTopPxState: MutableState<Int>,
    private val relatedSectionTopPxState: MutableState<Int>,
    private val detailContentScroll: ScrollState,
    ) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events and every key other than Down return false, so Up, Left, Right and the
        // release of Down all pass through untouched.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) return false
        return focusFirstMovieDetailSectionFromActionRow(
            focusManager = focusManager,
            hasTrailers = hasTrailers,
            trailerThumbnailFocusRequester = trailerThumbnailFocusRequester,
            hasCast = hasCast,
            actorPeopleFocusRequester = actorPeopleFocusRequester,
            hasDirectors = hasDirectors,
            directorPeopleFocusRequester = directorPeopleFocusRequester,
            hasRelated = hasRelated,
            relatedMoviesFocusRequester = relatedMoviesFocusRequester,
            detailSnapJob = detailSnapJob,
            scope = scope,
            actorSectionTopPxState = actorSectionTopPxState,
            directorSectionTopPxState = directorSectionTopPxState,
            relatedSectionTopPxState = relatedSectionTopPxState,
            detailContentScroll = detailContentScroll,
        )
    }
}
