/*
 * Moves focus out of the series actors section in response to key-down presses. Up calls
 * focusBeforeSeriesActors with the trailer, section and scroll state plus primaryFocusAnchor. Down
 * calls focusAfterSeriesActors with the director and related requesters and the same section
 * state. Each helper's Boolean becomes the handler's answer, and every other key, or non-KeyDown
 * event, returns false. The section flags are fixed at construction, while detailSnapJob, the
 * three section-top states and detailScrollState are shared objects the helpers reach by
 * reference.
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
 * Each field feeds one or both helpers. primaryFocusAnchor goes only to the Up path, and the
 * director and related requesters go only to the Down path.
 */
internal class SeriesActorsKeyHandler(
    private val hasTrailers: Boolean,
    private val trailerThumbnailFocusRequester: FocusRequester,
    private val detailSnapJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val hasCast: Boolean,
    private val hasDirectors: Boolean,
    private val hasRelated: Boolean,
    private val actorSectionTopPx: MutableState<Int>,
    private val directorSectionTopPx: MutableState<Int>,
    private val relatedSectionTopPx: MutableState<Int>,
    private val detailScrollState: ScrollState,
    private val primaryFocusAnchor: CinematicPrimaryActionFocus,
    private val directorPeopleFocusRequester: FocusRequester,
    private val relatedSeriesFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Checking the type first means a KeyUp of Up or Down returns false, so neither helper
        // runs twice per press.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            // Up returns whatever focusBeforeSeriesActors reports. The primaryFocusAnchor passed
            // here is the only value the Down path never sees.
            Key.DirectionUp ->
                focusBeforeSeriesActors(
                    hasTrailers = hasTrailers,
                    trailerThumbnailFocusRequester = trailerThumbnailFocusRequester,
                    detailSnapJob = detailSnapJob,
                    scope = scope,
                    hasCast = hasCast,
                    hasDirectors = hasDirectors,
                    hasRelated = hasRelated,
                    actorSectionTopPx = actorSectionTopPx,
                    directorSectionTopPx = directorSectionTopPx,
                    relatedSectionTopPx = relatedSectionTopPx,
                    detailScrollState = detailScrollState,
                    primaryFocusAnchor = primaryFocusAnchor,
                )
            // Down forwards hasTrailers and hasCast as well as the later-section flags, so the
            // helper receives every section flag this handler holds.
            Key.DirectionDown ->
                focusAfterSeriesActors(
                    hasDirectors = hasDirectors,
                    directorPeopleFocusRequester = directorPeopleFocusRequester,
                    hasRelated = hasRelated,
                    relatedSeriesFocusRequester = relatedSeriesFocusRequester,
                    detailSnapJob = detailSnapJob,
                    scope = scope,
                    hasTrailers = hasTrailers,
                    hasCast = hasCast,
                    actorSectionTopPx = actorSectionTopPx,
                    directorSectionTopPx = directorSectionTopPx,
                    relatedSectionTopPx = relatedSectionTopPx,
                    detailScrollState = detailScrollState,
                )
            else -> false
        }
    }
}
