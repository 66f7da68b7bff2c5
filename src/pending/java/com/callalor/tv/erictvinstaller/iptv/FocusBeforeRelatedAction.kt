/*
 * Bundles the detail screen's section flags, focus requesters, measured section tops, scroll state
 * and shared snap job into a no-argument action. The action runs focusBeforeMovieRelated with them
 * and returns its Boolean.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The Boolean flags are fixed when the object is built. The MutableState tops, the ScrollState and
 * the detailSnapJob array are references, so the callee reads their values as they are at call
 * time.
 */
internal class FocusBeforeRelatedAction(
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
) : () -> Boolean {
    /**
     * All fourteen constructor values are passed straight through, in declaration order, with
     * nothing checked or changed here.
     */
    override fun invoke(): Boolean = focusBeforeMovieRelated(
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
