/*
 * Wraps the move from the episodes to the header buttons as a no-argument callback. It gives
 * focusHeaderButtonsFromEpisodes the resume flag, the resume and latest-watched episodes, and the
 * requesters for the continue, latest-watched and search buttons.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

internal class FocusHeaderButtonsFromEpisodesAction(
    private val showResumeAction: Boolean,
    private val resumeEpisode: XtreamSeriesEpisode?,
    private val latestWatchedEpisode: XtreamSeriesEpisode?,
    private val continueHeaderFocusRequester: FocusRequester,
    private val latestWatchedHeaderFocusRequester: FocusRequester,
    private val searchHeaderFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        focusHeaderButtonsFromEpisodes(
            showResumeAction,
            resumeEpisode,
            latestWatchedEpisode,
            continueHeaderFocusRequester,
            latestWatchedHeaderFocusRequester,
            searchHeaderFocusRequester
        )
    }
}
