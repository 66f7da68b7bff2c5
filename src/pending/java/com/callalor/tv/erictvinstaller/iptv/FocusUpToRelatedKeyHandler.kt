/*
 * Turns an Up key press on the detail screen into a call to focusBeforeMovieRelated with the
 * screen's section flags, focus requesters, measured section tops, scroll state and shared snap
 * job. The Boolean that call returns is reported as whether the key was handled. Other keys and
 * event types pass through untouched.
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
 * Takes the same fourteen values as FocusBeforeRelatedAction, in the same order. The MutableState
 * tops and the detailSnapJob array are shared references, so the callee sees their current
 * contents.
 */
internal class FocusUpToRelatedKeyHandler(
    private val hasDirectors: Boolean,
    private val directorPeopleFocusRequester: FocusRequester,
    private val hasCast: Boolean,
    private val actorPeopleFocusRequester: FocusRequester,
    private val hasTrailers: Boolean,
    private val trailerThumbnailFocusRequester: FocusRequester,
    private val detailSnapJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val hasRelated: Boolean,
    private val actorSectionTopPx: MutableState<Int>,
    private val directorSectionTopPx: MutableState<Int>,
    private val relatedSectionTopPx: MutableState<Int>,
    private val detailContentScroll: ScrollState,
    private val primaryFocusAnchor: CinematicPrimaryActionFocus,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only a KeyDown of DirectionUp goes on. A KeyUp of that same key returns false, so one
        // press triggers the move once.
        if (keyEvent.type != KeyEventType.KeyDown || keyEvent.key != Key.DirectionUp) {
            return false
        }
        // The callee's result is returned unchanged. False leaves the Up press to other key
        // handlers.
        return focusBeforeMovieRelated(
            hasDirectors,
            directorPeopleFocusRequester,
            hasCast,
            actorPeopleFocusRequester,
            hasTrailers,
            trailerThumbnailFocusRequester,
            detailSnapJob,
            scope,
            hasRelated,
            actorSectionTopPx,
            directorSectionTopPx,
            relatedSectionTopPx,
            detailContentScroll,
            primaryFocusAnchor,
        )
    }
}
