/*
 * Handles the Down key from the movie trailers row by delegating to focusAfterMovieTrailers, which
 * gets the actor, director and related-movies requesters along with their presence flags. Up and
 * every other key are left unconsumed, so moving upward from the trailers row is left to other
 * handlers.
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
 * The snap job holder and the section-top MutableStates are references shared with the caller, so
 * values the helper stores in them survive across key presses.
 */
private class MovieTrailersKeyHandler(
    private val hasCast: Boolean,
    private val actorPeopleFocusRequester: FocusRequester,
    private val hasDirectors: Boolean,
    private val directorPeopleFocusRequester: FocusRequester,
    private val hasRelated: Boolean,
    private val relatedMoviesFocusRequester: FocusRequester,
    private val detailSnapJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val hasTrailers: Boolean,
    private val actorSectionTopPxState: MutableState<Int>,
    private val directorSectionTopPxState: MutableState<Int>,
    private val relatedSectionTopPxState: MutableState<Int>,
    private val detailContentScroll: ScrollState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // For example, a key-down Up returns false here without touching scroll or focus, and a
        // key-up Down also returns false.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) return false
        return focusAfterMovieTrailers(
            hasCast = hasCast,
            actorPeopleFocusRequester = actorPeopleFocusRequester,
            hasDirectors = hasDirectors,
            directorPeopleFocusRequester = directorPeopleFocusRequester,
            hasRelated = hasRelated,
            relatedMoviesFocusRequester = relatedMoviesFocusRequester,
            detailSnapJob = detailSnapJob,
            scope = scope,
            hasTrailers = hasTrailers,
            actorSectionTopPxState = actorSectionTopPxState,
            directorSectionTopPxState = directorSectionTopPxState,
            relatedSectionTopPxState = relatedSectionTopPxState,
            detailContentScroll = detailContentScroll,
        )
    }
}
