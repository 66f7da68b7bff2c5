package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import com.callalor.tv.erictvinstaller.iptv.remote.RemotePlaybackSyncManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Longest number the episode jump pad takes. */
private const val EPISODE_JUMP_MAX_DIGITS = 4

/**
 * Episode to launch and where: the server's progress is pulled first ([RemotePlaybackSyncManager.pullBeforePlayback]);
 * when it brought something, the playback rows and watched marks are read again and [remotePlaybackRefreshRevision]
 * moves on. The episode is [preferredEpisodeId] when listed, else the first one not watched
 * ([SeriesProgressStore.firstUnwatchedEpisodeId]), else the first; null without episodes.
 */
internal suspend fun refreshAndResolveSeriesLaunch(
    watchedKeys: Set<String>,
    context: Context,
    dao: UserDao,
    activeUserProfileId: String,
    allPlaybacks: State<List<PlaybackEntity>>,
    episodes: List<XtreamSeriesEpisode>,
    watchedPrefs: SharedPreferences,
    remotePlaybackRefreshRevision: MutableIntState,
    preferredEpisodeId: Int? = null,
): SeriesPlaybackLaunchDecision? {
    if (episodes.isEmpty()) return null
    val pulled = try {
        RemotePlaybackSyncManager.pullBeforePlayback(context, dao, activeUserProfileId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
    val playbacks = if (pulled) {
        remotePlaybackRefreshRevision.intValue += 1
        withContext(Dispatchers.IO) { runCatching { dao.getAllPlaybacks() }.getOrDefault(allPlaybacks.value) }
    } else {
        allPlaybacks.value
    }
    val watched = if (pulled) WatchedStore.loadAll(watchedPrefs, activeUserProfileId) else watchedKeys
    val ids = episodes.map { it.id }.toSet()
    val byEpisode = playbacks.filter { it.contentType == "EPISODE" && it.contentId in ids }.associateBy { it.contentId }
    val target = preferredEpisodeId?.let { id -> episodes.firstOrNull { it.id == id } }
        ?: SeriesProgressStore.firstUnwatchedEpisodeId(SeriesProgressSnapshot(episodes.map { it.id }, 0L, 0L), watched)
            ?.let { id -> episodes.firstOrNull { it.id == id } }
        ?: episodes.first()
    return SeriesPlaybackLaunchDecision(target.id, episodePlaybackState(byEpisode, watched, target).startPositionMs)
}

/** Image of an episode card: its TMDB still, else its cover, else the series' backdrop, else its poster. */
internal fun resolveSeriesEpisodeImageUrl(
    episode: XtreamSeriesEpisode,
    episodeStillUrls: Map<Int, String>,
    seriesBackdrop: String?,
    fallbackPoster: String?,
): String? = listOf(episodeStillUrls[episode.id], episode.cover, seriesBackdrop, fallbackPoster).firstOrNull { !it.isNullOrBlank() }

/** Adds [digit] to the jump pad's number (at most four digits) and clears its error. */
internal fun pushEpisodeJumpDigit(episodeJumpValue: MutableState<String>, episodeJumpError: MutableState<String?>, digit: Int) {
    if (episodeJumpValue.value.length < EPISODE_JUMP_MAX_DIGITS) episodeJumpValue.value += digit.toString()
    episodeJumpError.value = null
}

/** Removes the jump pad's last digit and clears its error. */
internal fun deleteEpisodeJumpDigit(episodeJumpValue: MutableState<String>, episodeJumpError: MutableState<String?>) {
    episodeJumpValue.value = episodeJumpValue.value.dropLast(1)
    episodeJumpError.value = null
}

/**
 * Back inside the chooser: closes the jump pad first, then leaves the episode list for the selected
 * season; false when neither is open (the chooser itself closes then).
 */
internal fun handleChooserBackInside(
    showEpisodeJumpPad: MutableState<Boolean>,
    episodeJumpError: MutableState<String?>,
    episodeListFocusEnabled: MutableState<Boolean>,
    selectedSeason: Int,
    scope: CoroutineScope,
    focusedSeasonNumber: MutableIntState,
    selectedSeasonIndex: Int,
    seasonListState: LazyListState,
    seasonFocusRequestNonce: MutableIntState,
): Boolean {
    if (showEpisodeJumpPad.value) {
        showEpisodeJumpPad.value = false
        episodeJumpError.value = null
        return true
    }
    if (episodeListFocusEnabled.value) {
        returnFocusToSelectedSeason(selectedSeason, scope, episodeListFocusEnabled, focusedSeasonNumber, selectedSeasonIndex, seasonListState, seasonFocusRequestNonce)
        return true
    }
    return false
}

/**
 * The jump pad's number N: episode N of the shown season, else episode N of the first other season
 * that has one (that season is selected). The pad closes and the episode is marked for focus
 * ([focusPendingEpisodeJump]); an unknown number leaves the pad open with an error.
 */
internal fun submitEpisodeJump(
    episodeJumpValue: MutableState<String>,
    episodeJumpError: MutableState<String?>,
    episodes: List<XtreamSeriesEpisode>,
    allChooserEpisodes: List<XtreamSeriesEpisode>,
    episodesBySeason: Map<Int, List<XtreamSeriesEpisode>>,
    onSeasonSelected: (Int, Boolean) -> Unit,
    onEpisodeFocused: (XtreamSeriesEpisode) -> Unit,
    showEpisodeJumpPad: MutableState<Boolean>,
    episodeListFocusEnabled: MutableState<Boolean>,
    forcedEpisodeFocusId: MutableState<Int?>,
    pendingJumpFocusEpisodeId: MutableState<Int?>,
    focusedSeasonNumber: MutableIntState,
) {
    val number = episodeJumpValue.value.toIntOrNull()
    val target = number?.let { n ->
        episodes.firstOrNull { it.episode == n }
            ?: episodesBySeason.toSortedMap().values.firstNotNullOfOrNull { list -> list.firstOrNull { it.episode == n } }
            ?: allChooserEpisodes.firstOrNull { it.episode == n }
    }
    if (target == null) {
        episodeJumpError.value = "Épisode introuvable"
        return
    }
    if (episodes.none { it.id == target.id }) onSeasonSelected(target.season, false)
    focusedSeasonNumber.intValue = target.season
    episodeListFocusEnabled.value = true
    forcedEpisodeFocusId.value = target.id
    pendingJumpFocusEpisodeId.value = target.id
    onEpisodeFocused(target)
    episodeJumpValue.value = ""
    episodeJumpError.value = null
    showEpisodeJumpPad.value = false
}

/**
 * Up/Down in the episode list (the cards keep their own wrap at the ends): the previous or next
 * episode takes focus; Left goes back to the selected season.
 */
internal fun handleEpisodeListNavigation(
    episodes: List<XtreamSeriesEpisode>,
    episodeListFocusEnabled: MutableState<Boolean>,
    selectedSeason: Int,
    scope: CoroutineScope,
    focusedSeasonNumber: MutableIntState,
    selectedSeasonIndex: Int,
    seasonListState: LazyListState,
    seasonFocusRequestNonce: MutableIntState,
    selectedEpisode: XtreamSeriesEpisode?,
    forcedEpisodeIndex: Int,
    selectedEpisodeIndex: Int,
    focusedEpisodeId: MutableState<Int?>,
    forcedEpisodeFocusIdState: MutableState<Int?>,
    onEpisodeFocused: (XtreamSeriesEpisode) -> Unit,
    episodeListState: LazyListState,
    episodeFocusRequestNonce: MutableIntState,
    nativeEvent: android.view.KeyEvent,
): Boolean {
    if (nativeEvent.action != android.view.KeyEvent.ACTION_DOWN) return false
    return when (nativeEvent.keyCode) {
        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
            returnFocusToSelectedSeason(selectedSeason, scope, episodeListFocusEnabled, focusedSeasonNumber, selectedSeasonIndex, seasonListState, seasonFocusRequestNonce)
            true
        }
        android.view.KeyEvent.KEYCODE_DPAD_UP, android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
            val current = episodes.indexOfFirst { it.id == focusedEpisodeId.value }.takeIf { it >= 0 }
                ?: forcedEpisodeIndex.takeIf { it >= 0 }
                ?: selectedEpisodeIndex.takeIf { it >= 0 }
                ?: episodes.indexOfFirst { it.id == selectedEpisode?.id }
            val target = current + if (nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) -1 else 1
            if (current < 0 || target !in episodes.indices) return false
            focusEpisodeAtIndex(episodes, onEpisodeFocused, scope, episodeListFocusEnabled, forcedEpisodeFocusIdState, focusedEpisodeId, focusedSeasonNumber, episodeListState, episodeFocusRequestNonce, target)
            true
        }
        else -> false
    }
}

/**
 * Keys on the chooser's header buttons: Down (and Left from the seasons entry) goes to the selected
 * season; Left on the play entry (the first) is swallowed.
 */
internal fun handleHeaderButtonNavigation(
    selectedSeason: Int,
    scope: CoroutineScope,
    episodeListFocusEnabled: MutableState<Boolean>,
    focusedSeasonNumber: MutableIntState,
    selectedSeasonIndex: Int,
    seasonListState: LazyListState,
    seasonFocusRequestNonce: MutableIntState,
    nativeEvent: android.view.KeyEvent,
    isSeasonsEntry: Boolean,
    isPlayEntry: Boolean,
): Boolean {
    if (nativeEvent.action != android.view.KeyEvent.ACTION_DOWN) return false
    val toSeason = nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN ||
        (nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT && isSeasonsEntry)
    if (toSeason) {
        returnFocusToSelectedSeason(selectedSeason, scope, episodeListFocusEnabled, focusedSeasonNumber, selectedSeasonIndex, seasonListState, seasonFocusRequestNonce)
        return true
    }
    return nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT && isPlayEntry
}

/** From the episodes up to the header: « Continuer » when offered, else the last watched episode, else the jump entry. */
internal fun focusHeaderButtonsFromEpisodes(
    showResumeAction: Boolean,
    resumeEpisode: XtreamSeriesEpisode?,
    latestWatchedEpisode: XtreamSeriesEpisode?,
    continueHeaderFocusRequester: FocusRequester,
    latestWatchedHeaderFocusRequester: FocusRequester,
    searchHeaderFocusRequester: FocusRequester,
) {
    val target = when {
        showResumeAction && resumeEpisode != null -> continueHeaderFocusRequester
        latestWatchedEpisode != null -> latestWatchedHeaderFocusRequester
        else -> searchHeaderFocusRequester
    }
    runCatching { target.requestFocus() }
}
