/*
 * Runs the same focus step as the Up-key handlers, but takes no arguments. Invoking it calls
 * seriesDetailMainPageFocusBeforeSeriesRelated with the fourteen captured values and returns its
 * Boolean unchanged, with no check on key type or key.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Déplace le focus vers la section précédant les séries proposées ([seriesDetailMainPageFocusBeforeSeriesRelated]). */
internal class RelatedRecommendationFocusCheck(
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
) : () -> Boolean {
    /**
     * Unlike DirectorsSectionUpKeyHandler and RelatedSectionUpKeyHandler, nothing filters this
     * call, so every invocation runs the helper and the caller alone decides when. The
     * MutableState holders and the job array are passed as objects, so later invocations can see
     * values that changed after construction.
     */
    override fun invoke(): Boolean =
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
