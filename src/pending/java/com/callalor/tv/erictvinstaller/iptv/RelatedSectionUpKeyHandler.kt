/*
 * Handles the Up key for the related-series section. An Up key-down is forwarded, with every
 * captured value in constructor order, to seriesDetailMainPageFocusBeforeSeriesRelated, and that
 * function's Boolean becomes the result. Its fields and body match DirectorsSectionUpKeyHandler.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Each hasX flag is fixed at construction, so a handler built before section data changes keeps
 * the old flag. The MutableState holders are passed on as objects, so their current values reach
 * the helper.
 */
internal class RelatedSectionUpKeyHandler(
    private val hasDirectors: Boolean,
    private val directorPeopleFocusRequester: FocusRequester,
    private val hasCast: Boolean,
    private val actorPeopleFocusRequester: FocusRequester,
    private val hasTrailers: Boolean,
    private val trailerThumbnailFocusRequester: FocusRequester,
    private val detailSnapJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val hasRelated: Boolean,
    private val actorSectionTopPxDelegate: MutableState<Int>,
    private val directorSectionTopPxDelegate: MutableState<Int>,
    private val relatedSectionTopPxDelegate: MutableState<Int>,
    private val detailScrollState: ScrollState,
    private val primaryFocusAnchor: CinematicPrimaryActionFocus,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Examples: Down key-down gives false and the helper is not called; Up key-up gives false;
        // Up key-down gives whatever the helper returns.
        return event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp &&
            seriesDetailMainPageFocusBeforeSeriesRelated(
                hasDirectors,
                directorPeopleFocusRequester,
                hasCast,
                actorPeopleFocusRequester,
                hasTrailers,
                trailerThumbnailFocusRequester,
                detailSnapJob,
                scope,
                hasRelated,
                actorSectionTopPxDelegate,
                directorSectionTopPxDelegate,
                relatedSectionTopPxDelegate,
                detailScrollState,
                primaryFocusAnchor,
            )
    }
}
