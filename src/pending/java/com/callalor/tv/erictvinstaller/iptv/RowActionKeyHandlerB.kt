/*
 * Handles key presses for a second action row laid out in a RowScope. A key-down of Down calls
 * focusFirstSeriesDetailSectionFromActionRow with the detail flags, focus requesters, section-top
 * offsets, scroll state, snap-job slot and coroutine scope, and passes its result straight back. A
 * key-down of Up targets the trailer mute requester when canFocusEmbeddedTrailer allows it, and is
 * otherwise consumed with no focus change. Other keys and event types return false. Because
 * MutableState, ScrollState and the Job array are shared objects, the helper acts on the caller's
 * live instances.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.RowScope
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
 * Construction order of the arguments is irrelevant to behaviour, since each is passed by name
 * below. The Boolean flags, however, are frozen at construction time.
 */
internal class RowActionKeyHandlerB(
    private val canFocusEmbeddedTrailer: Boolean,
    private val rowScope: RowScope,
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
        // Key-up, and any other event type, exits with false before any key is examined, so each
        // physical press is acted on once.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when {
            // Example: hasCast true, hasTrailers false. The flags are only forwarded here, so
            // which section receives focus, and whether true comes back, is left to the helper.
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
            // This branch must precede the bare Up branch. requestFocus is wrapped so that a
            // thrown exception yields false instead of propagating. A normal return yields true.
            keyEvent.key == Key.DirectionUp && canFocusEmbeddedTrailer ->
                runCatching {
                    trailerMuteFocusRequester.requestFocus()
                }.isSuccess
            // Up is consumed even when the trailer cannot take focus.
            keyEvent.key == Key.DirectionUp -> true
            else -> false
        }
    }
}
