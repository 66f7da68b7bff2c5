/*
 * Handles key presses for an action row held in a RowScope. On key-down, Down passes all the
 * detail-section state to focusFirstSeriesDetailSectionFromActionRow and returns that helper's
 * answer. Up either moves focus to the trailer mute requester or is swallowed, depending on
 * canFocusEmbeddedTrailer. Every other key, and every non-KeyDown event, returns false. The
 * handler keeps no state of its own beyond its constructor values, and the shared objects among
 * them (detailSnapJob, the section-top states and detailScrollState) are handed to the helper by
 * reference.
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
 * detailSnapJob is an array rather than a single Job, so every holder of the same array sees a
 * slot replaced through any one of them. The flags are fixed values, so a change in content needs
 * a new instance.
 */
internal class RowActionKeyHandler(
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
        // Filtering to KeyDown first keeps the paired KeyUp from running the same branch a second
        // time.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when {
            // Whatever the helper returns becomes this handler's answer, so a false from it leaves
            // Down unhandled here too.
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
            // The order of the two Up branches matters: this one must come first, or the bare Up
            // branch below would always win. With canFocusEmbeddedTrailer true, the result is true
            // only if requestFocus returns without throwing.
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
