/*
 * Reacts to Up presses on the movie detail screen by handing the section flags, focus requesters,
 * section top offsets, scroll state and snap job holder to focusBeforeMovieRelated. The result of
 * that call becomes the handler's answer about whether the key was used. Any other key or event
 * type is declined at once.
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
 * Fourteen captured values, identical in type and order to FocusUpToRelatedKeyHandler. The state
 * objects and the detailSnapJob array are held by reference, not copied.
 */
internal class MovieRelatedFocusUpKeyHandler(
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
        // Both checks must pass. A DirectionDown KeyDown or a DirectionUp KeyUp each return false
        // before any focus work starts.
        if (keyEvent.type != KeyEventType.KeyDown || keyEvent.key != Key.DirectionUp) {
            return false
        }
        // The Boolean comes straight from focusBeforeMovieRelated. Nothing here changes focus or
        // scroll itself.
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
