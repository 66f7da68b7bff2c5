/*
 * Routes key presses from the cinematic action row. On a key-down, Down goes to
 * focusFirstSeriesDetailSectionFromActionRow, which gets the section flags, focus requesters,
 * section offsets and scroll state this handler was built with, and Up tries to focus the trailer
 * mute control. The instance is itself a (KeyEvent) -> Boolean, so it can be passed wherever a key
 * callback of that shape is expected. Its Boolean answer says whether the event was handled.
 * detailSnapJob, the three section-top states and detailScrollState are shared objects, so the
 * helper works on the same instances the caller holds.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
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
 * The Boolean flags are copied in once at construction, so an instance keeps whatever flags it was
 * built with. The MutableState and ScrollState fields are objects, so whatever they contain at the
 * moment of a press is what reaches the helper.
 */
internal class CinematicActionKeyHandler(
    private val canFocusEmbeddedTrailer: Boolean,
    private val boxScope: BoxScope,
    private val focusManager: FocusManager,
    private val hasTrailers: Boolean,
    private val trailerThumbnailFocusRequester: FocusRequester,
    private val hasCast: Boolean,
    private val actorPeopleFocusRequester: FocusRequester,
    private val hasDirectors: Boolean,
    private val directorPeopleFocusRequester: FocusRequester,
    private val hasRelated: Boolean,
    private val relatedSeriesFocusRequester: FocusRequester,
    private val detailSnapJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val actorSectionTopPx: MutableState<Int>,
    private val directorSectionTopPx: MutableState<Int>,
    private val relatedSectionTopPx: MutableState<Int>,
    private val detailScrollState: ScrollState,
    private val trailerMuteFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only KeyDown acts. The matching KeyUp, and any other event type, returns false, so one
        // press triggers one move rather than two.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when {
            // The helper's Boolean is returned unchanged, so the helper, not this handler, decides
            // whether Down counts as handled.
            keyEvent.key == Key.DirectionDown ->
                focusFirstSeriesDetailSectionFromActionRow(
                    focusManager = focusManager,
                    hasTrailers = hasTrailers,
                    trailerThumbnailFocusRequester = trailerThumbnailFocusRequester,
                    hasCast = hasCast,
                    actorPeopleFocusRequester = actorPeopleFocusRequester,
                    hasDirectors = hasDirectors,
                    directorPeopleFocusRequester = directorPeopleFocusRequester,
                    hasRelated = hasRelated,
                    relatedSeriesFocusRequester = relatedSeriesFocusRequester,
                    detailSnapJob = detailSnapJob,
                    scope = scope,
                    actorSectionTopPx = actorSectionTopPx,
                    directorSectionTopPx = directorSectionTopPx,
                    relatedSectionTopPx = relatedSectionTopPx,
                    detailScrollState = detailScrollState,
                )
            // An exception thrown by requestFocus is caught and becomes false, so the event is
            // reported as unhandled instead of crashing the dispatch. Example: with
            // canFocusEmbeddedTrailer true, a normal return gives true, and a throwing call gives
            // false.
            keyEvent.key == Key.DirectionUp && canFocusEmbeddedTrailer ->
                runCatching { trailerMuteFocusRequester.requestFocus() }.isSuccess
            // Up is consumed even when the trailer cannot take focus.
            keyEvent.key == Key.DirectionUp -> true
            else -> false
        }
    }
}
