/*
 * Handles the Up key for the directors section. On an Up key-down it passes all fourteen captured
 * values to seriesDetailMainPageFocusBeforeSeriesRelated and returns that function's Boolean. Its
 * fields and body match RelatedSectionUpKeyHandler.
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
 * The job array and the three MutableState holders are kept as objects, so the helper sees values
 * current when the key arrives, and handlers built with the same array share its slot.
 */
internal class DirectorsSectionUpKeyHandler(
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
        // The && short-circuits: key-up events and keys other than Up return false without calling
        // the helper, so no focus or scroll work runs for them.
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
