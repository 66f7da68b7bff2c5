/*
 * Routes vertical keys around the directors section. On key-down, Up goes to
 * seriesDetailMainPageFocusBeforeSeriesDirectors and Down goes to
 * seriesDetailMainPageFocusAfterSeriesDirectors, and each result is returned unchanged. Unlike the
 * single-key handlers, it captures relatedSeriesFocusRequester for the Down path and has no
 * director focus requester.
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

/** Touches ↑ / ↓ autour de la section des réalisateurs. */
internal class SeriesDetailKeyHandler(
    private val hasCast: Boolean,
    private val actorPeopleFocusRequester: FocusRequester,
    private val hasTrailers: Boolean,
    private val trailerThumbnailFocusRequester: FocusRequester,
    private val detailSnapJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val hasDirectors: Boolean,
    private val hasRelated: Boolean,
    private val actorSectionTopPxDelegate: MutableState<Int>,
    private val directorSectionTopPxDelegate: MutableState<Int>,
    private val relatedSectionTopPxDelegate: MutableState<Int>,
    private val detailScrollState: ScrollState,
    private val primaryFocusAnchor: CinematicPrimaryActionFocus,
    private val relatedSeriesFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Any type other than KeyDown returns false before either helper can run.
        if (event.type != KeyEventType.KeyDown) return false
        val key = event.key
        if (key == Key.DirectionUp) {
            // The Up helper gets thirteen of the fourteen fields, every one except
            // relatedSeriesFocusRequester.
            return seriesDetailMainPageFocusBeforeSeriesDirectors(
                hasCast,
                actorPeopleFocusRequester,
                hasTrailers,
                trailerThumbnailFocusRequester,
                detailSnapJob,
                scope,
                hasDirectors,
                hasRelated,
                actorSectionTopPxDelegate,
                directorSectionTopPxDelegate,
                relatedSectionTopPxDelegate,
                detailScrollState,
                primaryFocusAnchor,
            )
        }
        if (key == Key.DirectionDown) {
            // The Down helper gets eleven values, including relatedSeriesFocusRequester. It gets
            // no cast or trailer focus requester and no primaryFocusAnchor. The job array and
            // scope are the same objects as on the Up path.
            return seriesDetailMainPageFocusAfterSeriesDirectors(
                hasRelated,
                relatedSeriesFocusRequester,
                detailSnapJob,
                scope,
                hasTrailers,
                hasCast,
                hasDirectors,
                actorSectionTopPxDelegate,
                directorSectionTopPxDelegate,
                relatedSectionTopPxDelegate,
                detailScrollState,
            )
        }
        // Left, Right and every other key-down end here as not handled.
        return false
    }
}
