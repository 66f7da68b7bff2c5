/*
 * Handles D-pad keys on the primary action of the detail screen. Up tries to move focus to the
 * embedded trailer's mute control when that is allowed. Down hands off to
 * focusFirstMovieDetailSectionFromActionRow with the same arguments DetailActionRowKeyHandler
 * passes. Key-up events and other keys are returned unconsumed. The snap job holder, section-top
 * states and ScrollState are caller-owned references, so work started by Down persists after this
 * handler returns.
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
 * The returned boolean follows Compose's key callback contract: true consumes the press and stops
 * it from reaching outer handlers.
 */
private class PrimaryActionKeyHandler(
    private val canFocusEmbeddedTrailer: Boolean,
    private val rowScope: RowScope,
    private val trailerMuteFocusRequester: FocusRequester,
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
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // Without an embedded trailer, UP is still consumed so focus stays on the action row
            Key.DirectionUp -> {
                // This short-circuits: when the trailer cannot be focused, the result is true and
                // the requester is never called. Otherwise requestFocus runs inside runCatching,
                // so if it throws, the exception is swallowed and false is returned, letting Up
                // propagate.
                !canFocusEmbeddedTrailer ||
                    runCatching {
                        trailerMuteFocusRequester.requestFocus()
                    }.isSuccess
            }
            Key.DirectionDown -> {
                // Down is always routed to the first-detail-section helper, and that helper's
                // result decides whether the key is consumed.
                focusFirstMovieDetailSectionFromActionRow(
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
            else -> false
        }
    }
}
