/*
 * Handles only the Down key for the series trailers section. A key-down of Down calls
 * focusAfterSeriesTrailers with the cast, director and related flags and requesters, the
 * section-top offsets, the scroll state, the snap-job slot and the coroutine scope. The whole
 * handler is a single && chain, so the helper runs only when both checks pass, and its Boolean is
 * the result. Up, other keys and other event types all return false.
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

internal class SeriesTrailersKeyHandler(
    private val hasCast: Boolean,
    private val actorPeopleFocusRequester: FocusRequester,
    private val hasDirectors: Boolean,
    private val directorPeopleFocusRequester: FocusRequester,
    private val hasRelated: Boolean,
    private val relatedSeriesFocusRequester: FocusRequester,
    private val detailSnapJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val hasTrailers: Boolean,
    private val actorSectionTopPx: MutableState<Int>,
    private val directorSectionTopPx: MutableState<Int>,
    private val relatedSectionTopPx: MutableState<Int>,
    private val detailScrollState: ScrollState,
) : (KeyEvent) -> Boolean {
    /**
     * Short-circuit order means the helper is never called for a KeyUp or a non-Down key. Example:
     * KeyDown with DirectionUp gives false at the second check, and KeyUp with DirectionDown gives
     * false at the first.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean =
        keyEvent.type == KeyEventType.KeyDown &&
            keyEvent.key == Key.DirectionDown &&
            focusAfterSeriesTrailers(
                hasCast = hasCast,
                actorPeopleFocusRequester = actorPeopleFocusRequester,
                hasDirectors = hasDirectors,
                directorPeopleFocusRequester = directorPeopleFocusRequester,
                hasRelated = hasRelated,
                relatedSeriesFocusRequester = relatedSeriesFocusRequester,
                detailSnapJob = detailSnapJob,
                scope = scope,
                hasTrailers = hasTrailers,
                actorSectionTopPx = actorSectionTopPx,
                directorSectionTopPx = directorSectionTopPx,
                relatedSectionTopPx = relatedSectionTopPx,
                detailScrollState = detailScrollState,
            )
}
