/*
 * Renders one episode row of a lazy list. It takes the episode at the given index and works out
 * its image URL and playback state. It decides whether this card holds focus and passes a
 * SeriesEpisodeChooserCard remembered action objects for focus, play and movement left, up and
 * down. The focus values it reads are shared MutableState holders: the list-focus flag, the forced
 * episode id and the request nonce. The same holders are handed to the action objects, so one
 * state drives every card on recomposition.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import kotlinx.coroutines.CoroutineScope

/**
 * All list-wide data comes in through the constructor, so invoke needs only the item scope and an
 * index. The episode is read from items, but isLast is measured against episodes.lastIndex.
 */
internal class EpisodeCardItem(
    private val items: List<XtreamSeriesEpisode>,
    private val episodePlaybackMap: Map<Int, PlaybackEntity>,
    private val episodeStillUrls: Map<Int, String>,
    private val backdrop: String?,
    private val fallbackPoster: String?,
    private val watchedEpisodeKeys: Set<String>,
    private val effectivelyWatchedEpisodeIds: Set<Int>,
    private val onEpisodeFocused: (XtreamSeriesEpisode) -> Unit,
    private val onEpisodePlay: (XtreamSeriesEpisode) -> Unit,
    private val selectedEpisode: XtreamSeriesEpisode?,
    private val episodes: List<XtreamSeriesEpisode>,
    private val selectedSeason: Int,
    private val scope: CoroutineScope,
    private val selectedSeasonIndex: Int,
    private val seasonListState: LazyListState,
    private val showResumeAction: Boolean,
    private val resumeEpisode: XtreamSeriesEpisode?,
    private val latestWatchedEpisode: XtreamSeriesEpisode?,
    private val episodeListState: LazyListState,
    private val forcedEpisodeFocusId: MutableState<Int?>,
    private val focusedEpisodeId: MutableState<Int?>,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val episodeFocusRequestNonce: MutableIntState,
    private val focusedSeasonNumber: MutableIntState,
    private val seasonFocusRequestNonce: MutableIntState,
    private val continueHeaderFocusRequester: FocusRequester,
    private val latestWatchedHeaderFocusRequester: FocusRequester,
    private val searchHeaderFocusRequester: FocusRequester
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val episode = items[index]
        val playback = episodePlaybackMap[episode.id]
        // Keyed on the episode id and the image inputs, so the URL is resolved again only when one
        // of them changes, not on every recomposition.
        val stillUrl = remember(episode.id, episodeStillUrls, backdrop, fallbackPoster) {
            resolveSeriesEpisodeImageUrl(
                episode = episode,
                episodeStillUrls = episodeStillUrls,
                seriesBackdrop = backdrop,
                fallbackPoster = fallbackPoster
            )
        }
        // The fallback counts as watched if either set marks the episode. For example, episode id
        // 42 matches the key "ep:42" in watchedEpisodeKeys, or 42 in effectivelyWatchedEpisodeIds.
        val playbackState = remember(episode.id, playback, watchedEpisodeKeys, effectivelyWatchedEpisodeIds) {
            buildSeriesEpisodePlaybackState(
                playback = playback,
                fallbackWatched = watchedEpisodeKeys.contains("ep:${episode.id}") ||
                    effectivelyWatchedEpisodeIds.contains(episode.id)
            )
        }
        // The MutableState holders are not keys, so only a new episode or callback rebuilds the
        // action.
        val focusAction = remember(episode, onEpisodeFocused) {
            EpisodeFocusedAction(episode, onEpisodeFocused, forcedEpisodeFocusId, focusedEpisodeId)
        }
        val playAction = remember(episode, onEpisodePlay) { EpisodePlayAction(onEpisodePlay, episode) }
        // While the episode list lacks focus, no card is focused. Otherwise a forced id beats the
        // selected episode. For example, forced null and selected id 7 makes episode 7 focused,
        // while forced 9 overrides it.
        val focusedEpisodeIdValue = if (episodeListFocusEnabled.value) {
            forcedEpisodeFocusId.value ?: selectedEpisode?.id
        } else null
        val isEpisodeFocused = episodeListFocusEnabled.value && focusedEpisodeIdValue == episode.id
        // Only the focused card gets the live nonce and every other card gets 0, so bumping
        // episodeFocusRequestNonce changes the input of just one card.
        val nonce = if (isEpisodeFocused) episodeFocusRequestNonce.intValue else 0
        val isFirst = index == 0
        val isLast = index == episodes.lastIndex

        // Rebuilt only when the selected season, its index, the scope or the season list state
        // changes.
        val seasonLeftAction = remember(selectedSeason, scope, selectedSeasonIndex, seasonListState) {
            ReturnFocusToSelectedSeasonAction(selectedSeason, scope, episodeListFocusEnabled, focusedSeasonNumber, selectedSeasonIndex, seasonListState, seasonFocusRequestNonce)
        }
        // Rebuilt when the set of visible header buttons may change, meaning resume visibility,
        // the resume episode or the latest watched episode.
        val continueMoveUpAction = remember(showResumeAction, resumeEpisode, latestWatchedEpisode) {
            FocusHeaderButtonsFromEpisodesAction(showResumeAction, resumeEpisode, latestWatchedEpisode, continueHeaderFocusRequester, latestWatchedHeaderFocusRequester, searchHeaderFocusRequester)
        }
        // onMoveUpItem gets the action named for the last episode and onMoveDownItem the one named
        // for the first. Both are rebuilt when the episode list, callback, scope or list state
        // changes.
        val moveUpAction = remember(episodes, onEpisodeFocused, scope, episodeListState) { FocusLastEpisodeAction(episodes, onEpisodeFocused, scope, episodeListFocusEnabled, forcedEpisodeFocusId, focusedEpisodeId, focusedSeasonNumber, episodeListState, episodeFocusRequestNonce) }
        val moveDownAction = remember(episodes, onEpisodeFocused, scope, episodeListState) { FocusFirstEpisodeAction(episodes, onEpisodeFocused, scope, episodeListFocusEnabled, forcedEpisodeFocusId, focusedEpisodeId, focusedSeasonNumber, episodeListState, episodeFocusRequestNonce) }
        SeriesEpisodeChooserCard(
            episode = episode,
            stillUrl = stillUrl,
            playbackState = playbackState,
            focused = isEpisodeFocused,
            requestFocusNonce = nonce,
            isFirst = isFirst,
            isLast = isLast,
            onFocus = focusAction,
            onMoveLeft = seasonLeftAction,
            onMoveUp = continueMoveUpAction,
            onMoveUpItem = moveUpAction,
            onMoveDownItem = moveDownAction,
            onClick = playAction
        )
        // The 10dp gap sits inside each lazy item, so it also follows the last card.
        Spacer(Modifier.height(10.dp))
    }
}
