/*
 * Full-screen episode picker for a series, with the season and episode rows it draws and the glue
 * that plugs it into the player. SeriesEpisodeChooser keeps all chooser state in remembered values
 * (season, episode, focus flags, nonces, jump pad input) and passes those MutableStates to the key
 * handlers and item renderers, which read and change them. Playback rows from UserDao and the
 * watched keys are reloaded together whenever the refresh revision changes. The card and row
 * composables request focus from their own LaunchedEffects when their nonce is positive. From the
 * player, the chosen episode replaces the playing item with a copy rebuilt for that episode.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Choix d'un épisode (fiche d'une série, lecteur d'un épisode) : les saisons à gauche
 * ([SeasonItemContent]), les épisodes de la saison à droite ([EpisodeCardItem]), « Continuer » et
 * « Aller à l'épisode » en tête ; les chiffres de la télécommande ouvrent le pavé de saut
 * ([EpisodeJumpSubmitter]). OK sur un épisode le lance ([playChooserEpisode]) ; Retour revient aux
 * saisons, puis ferme ([EpisodeChooserKeyHandler]).
 */
@Composable
internal fun SeriesEpisodeChooser(
    userDao: UserDao,
    profileId: String,
    title: String,
    allEpisodes: List<XtreamSeriesEpisode>,
    initialEpisodeId: Int?,
    posterUrl: String?,
    showEpisodeChooser: MutableState<Boolean>,
    onPlayEpisode: (XtreamSeriesEpisode, Long) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val watchedPrefs = remember { WatchedStore.prefsFor(context) }
    // Changing this counter reruns the effect below, reloading playbacks and watched keys; it is
    // handed to playChooserEpisode.
    val remotePlaybackRefreshRevision = remember { mutableIntStateOf(0) }
    // Starts empty, so cards show no resume state until the first load finishes.
    val allPlaybacks = remember { mutableStateOf<List<PlaybackEntity>>(emptyList()) }
    // Read at first composition so watched marks appear at once, then reread in the effect.
    var watchedKeys by remember { mutableStateOf(WatchedStore.loadAll(watchedPrefs, profileId)) }
    LaunchedEffect(remotePlaybackRefreshRevision.intValue) {
        // A DAO failure becomes an empty list, so the chooser still opens, just without progress.
        allPlaybacks.value = withContext(Dispatchers.IO) { runCatching { userDao.getAllPlaybacks() }.getOrDefault(emptyList()) }
        watchedKeys = WatchedStore.loadAll(watchedPrefs, profileId)
    }
    val episodeIds = remember(allEpisodes) { allEpisodes.map { it.id }.toSet() }
    // Not remembered: rebuilt every composition from the latest playbacks, keeping only episode
    // rows of this series; with duplicate ids associateBy keeps the last row.
    val episodePlaybackMap = allPlaybacks.value.filter { it.contentType == "EPISODE" && it.contentId in episodeIds }.associateBy { it.contentId }
    // Sorted map, so seasons listed as 3, 1, 2 in allEpisodes show as 1, 2, 3.
    val episodesBySeason = remember(allEpisodes) { allEpisodes.groupBy { it.season }.toSortedMap() }
    val seasons = remember(episodesBySeason) { episodesBySeason.map { (n, list) -> XtreamSeriesSeason(n, "Saison $n", list.size) } }
    val initialEpisode = allEpisodes.firstOrNull { it.id == initialEpisodeId }
    // Remembered without keys so recomposition never resets it: the initial episode's season if
    // that id is among allEpisodes, else the lowest season, else 1 when there are no episodes.
    val chooserSeason = remember { mutableStateOf(initialEpisode?.season ?: seasons.firstOrNull()?.seasonNumber ?: 1) }
    val chooserEpisodeId = remember { mutableStateOf(initialEpisode?.id) }
    val selectedSeason = chooserSeason.value
    // A season number with no episodes gives an empty list rather than null.
    val episodes = episodesBySeason[selectedSeason].orEmpty()
    // Null when the chosen id is not in the shown season.
    val selectedEpisode = episodes.firstOrNull { it.id == chooserEpisodeId.value }
    // -1 when the selected season is not listed, as with the fallback season 1 and no episodes.
    val selectedSeasonIndex = seasons.indexOfFirst { it.seasonNumber == selectedSeason }
    // Focus starts in the episode list only when the chooser opens on a known episode; otherwise
    // it starts on the seasons.
    val episodeListFocusEnabled = remember { mutableStateOf(initialEpisode != null) }
    val forcedEpisodeFocusId = remember { mutableStateOf(initialEpisode?.id) }
    val focusedEpisodeId = remember { mutableStateOf<Int?>(null) }
    val focusedSeasonNumber = remember { mutableIntStateOf(selectedSeason) }
    // Nonces start at 0; the card and row composables request focus only for a positive nonce, so
    // opening never grabs focus through them by itself.
    val episodeFocusRequestNonce = remember { mutableIntStateOf(0) }
    val seasonFocusRequestNonce = remember { mutableIntStateOf(0) }
    val seasonListState = rememberLazyListState()
    val episodeListState = rememberLazyListState()
    val showEpisodeJumpPad = remember { mutableStateOf(false) }
    val episodeJumpValue = remember { mutableStateOf("") }
    val episodeJumpError = remember { mutableStateOf<String?>(null) }
    val pendingJumpFocusEpisodeId = remember { mutableStateOf<Int?>(null) }
    // Set before launching and cleared only through playChooserEpisode, the one place in this file
    // that receives it.
    val chooserPlaybackLaunchPending = remember { mutableStateOf(false) }
    val suppressMainTrailerAfterPlayback = remember { mutableStateOf(false) }
    val continueHeaderFocusRequester = remember { FocusRequester() }
    val latestWatchedHeaderFocusRequester = remember { FocusRequester() }
    val searchHeaderFocusRequester = remember { FocusRequester() }
    val jumpPadFocusRequester = remember { FocusRequester() }
    // Every episode id in list order with zero positions; only used to find the first unwatched
    // episode and to count watched ones against watchedKeys.
    val seriesProgress = SeriesProgressSnapshot(allEpisodes.map { it.id }, 0L, 0L)
    val resumeEpisode = SeriesProgressStore.firstUnwatchedEpisodeId(seriesProgress, watchedKeys)
        ?.let { id -> allEpisodes.firstOrNull { it.id == id } }
    // Continue appears only when something is watched and something remains: 0 of 10 watched hides
    // it, 3 of 10 shows it; all 10 watched leaves no resume episode.
    val showResumeAction = resumeEpisode != null && SeriesProgressStore.watchedCount(seriesProgress, watchedKeys) > 0
    // Seasons with any playback row get the in-progress dot; rows without a season are dropped.
    val seasonInProgressNumbers = episodePlaybackMap.values.mapNotNull { it.season }.toSet()

    val onEpisodeFocused: (XtreamSeriesEpisode) -> Unit = { chooserEpisodeId.value = it.id }
    // Picking a season always selects its first episode, or none when it is empty; only with
    // focusEpisodes and a first episode is focus forced there and the list jumped to index 0.
    val onSeasonSelected: (Int, Boolean) -> Unit = { season, focusEpisodes ->
        chooserSeason.value = season
        val first = episodesBySeason[season]?.firstOrNull()
        chooserEpisodeId.value = first?.id
        if (focusEpisodes && first != null) {
            forcedEpisodeFocusId.value = first.id
            scope.launch { jumpEpisodeListToTarget(0, 0, episodeListState, episodeListFocusEnabled, episodeFocusRequestNonce) }
        }
    }
    val onEpisodePlay: (XtreamSeriesEpisode) -> Unit = { episode ->
        if (!chooserPlaybackLaunchPending.value) {
            chooserPlaybackLaunchPending.value = true
            scope.launch {
                playChooserEpisode(
                    episode, onPlayEpisode, watchedKeys, context, userDao, profileId, allPlaybacks, allEpisodes, watchedPrefs,
                    remotePlaybackRefreshRevision, showEpisodeChooser, suppressMainTrailerAfterPlayback, episodePlaybackMap,
                    chooserPlaybackLaunchPending,
                )
            }
        }
    }
    // Focus on opening and when the pad closes: the forced (else the selected) episode; without one, the season.
    LaunchedEffect(showEpisodeJumpPad.value) {
        if (showEpisodeJumpPad.value) {
            // While the pad is open, focus goes to its OK button.
            runCatching { jumpPadFocusRequester.requestFocus() }
        } else if (episodeListFocusEnabled.value) {
            // Either index is -1 when its id is not in the current season; the forced one is
            // passed first.
            jumpEpisodeListToTarget(
                episodes.indexOfFirst { it.id == forcedEpisodeFocusId.value },
                episodes.indexOfFirst { it.id == chooserEpisodeId.value },
                episodeListState, episodeListFocusEnabled, episodeFocusRequestNonce,
            )
        } else {
            // Focus is in the season list, so it is positioned on the selected season instead.
            positionSeasonList(selectedSeasonIndex, seasonListState, mutableStateOf(false), seasonFocusRequestNonce)
        }
    }
    // Reruns when a jump target is set or the shown season's episodes change, so a jump into
    // another season is focused only once that season's list is in place.
    LaunchedEffect(pendingJumpFocusEpisodeId.value, episodes) {
        focusPendingEpisodeJump(episodes, episodeListState, pendingJumpFocusEpisodeId, episodeListFocusEnabled, forcedEpisodeFocusId, episodeFocusRequestNonce)
    }
    // When the shown season changes, the focused id is realigned with the selected episode.
    LaunchedEffect(episodes) { syncFocusedEpisodeId(episodes, selectedEpisode, focusedEpisodeId) }

    val chooserKeys = EpisodeChooserKeyHandler(
        onClose = { showEpisodeChooser.value = false },
        showEpisodeJumpPad = showEpisodeJumpPad,
        episodeJumpValue = episodeJumpValue,
        episodeJumpError = episodeJumpError,
        episodeListFocusEnabled = episodeListFocusEnabled,
        selectedSeason = selectedSeason,
        scope = scope,
        focusedSeasonNumber = focusedSeasonNumber,
        selectedSeasonIndex = selectedSeasonIndex,
        seasonListState = seasonListState,
        seasonFocusRequestNonce = seasonFocusRequestNonce,
    )
    // Clearing value and error first makes every opening start from an empty entry.
    val openJumpPad = {
        episodeJumpValue.value = ""
        episodeJumpError.value = null
        showEpisodeJumpPad.value = true
    }
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xF20B0E18))
            .onPreviewKeyEvent { event ->
                // A digit with the pad closed opens it with that digit.
                val digit = if (!showEpisodeJumpPad.value && event.type == KeyEventType.KeyDown) extractRemoteDigit(event) else null
                if (digit != null) {
                    openJumpPad()
                    pushEpisodeJumpDigit(episodeJumpValue, episodeJumpError, digit)
                }
                // Consuming the digit keeps the focused item from handling it too; pressing 7 on a
                // card opens the pad showing "Épisode n° 7".
                digit != null
            }
            .onKeyEvent(chooserKeys)
            .padding(32.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val showContinueHeaderButton = showResumeAction && resumeEpisode != null
                // resumeEpisode is rechecked so it is non-null inside the label and the click.
                if (showContinueHeaderButton && resumeEpisode != null) {
                    Box(Modifier.onKeyEvent(SeasonHeaderKeyHandler(selectedSeason, scope, episodeListFocusEnabled, focusedSeasonNumber, selectedSeasonIndex, seasonListState, seasonFocusRequestNonce))) {
                        // Playing goes through onEpisodePlay, so the pending-launch guard applies
                        // here too.
                        SeriesDetailButton("Continuer S${resumeEpisode.season}E${resumeEpisode.episode ?: 0}", continueHeaderFocusRequester) { onEpisodePlay(resumeEpisode) }
                    }
                }
                // Gauche depuis « Aller à l'épisode » : vers « Continuer » quand il est là, sinon vers les saisons.
                Box(Modifier.onKeyEvent(HeaderNavKeyHandler(showContinueHeaderButton, selectedSeason, scope, episodeListFocusEnabled, focusedSeasonNumber, selectedSeasonIndex, seasonListState, seasonFocusRequestNonce))) {
                    SeriesDetailButton("Aller à l'épisode", searchHeaderFocusRequester) { openJumpPad() }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                val seasonItem = SeasonItemContent(
                    seasons, seasonInProgressNumbers, seasons, selectedSeason, onSeasonSelected, episodeListFocusEnabled,
                    focusedSeasonNumber, seasonFocusRequestNonce, forcedEpisodeFocusId,
                )
                LazyColumn(state = seasonListState, modifier = Modifier.width(200.dp)) {
                    // Keyed by season number so rows keep their identity and focus state when the
                    // list changes.
                    items(seasons.size, key = { seasons[it].seasonNumber }) { index -> seasonItem(this, index) }
                }
                val episodeItem = EpisodeCardItem(
                    episodes, episodePlaybackMap, emptyMap(), null, posterUrl, watchedKeys, emptySet(), onEpisodeFocused,
                    onEpisodePlay, selectedEpisode, episodes, selectedSeason, scope, selectedSeasonIndex, seasonListState,
                    showResumeAction, resumeEpisode, null, episodeListState, forcedEpisodeFocusId, focusedEpisodeId,
                    episodeListFocusEnabled, episodeFocusRequestNonce, focusedSeasonNumber, seasonFocusRequestNonce,
                    continueHeaderFocusRequester, latestWatchedHeaderFocusRequester, searchHeaderFocusRequester,
                )
                // Both indexes are computed at composition time and are -1 when the id is not in
                // this season.
                val episodeListKeys = EpisodeListKeyHandler(
                    episodes, episodeListFocusEnabled, selectedSeason, scope, focusedSeasonNumber, selectedSeasonIndex,
                    seasonListState, seasonFocusRequestNonce, selectedEpisode,
                    episodes.indexOfFirst { it.id == forcedEpisodeFocusId.value }, episodes.indexOfFirst { it.id == selectedEpisode?.id },
                    focusedEpisodeId, forcedEpisodeFocusId, onEpisodeFocused, episodeListState, episodeFocusRequestNonce,
                )
                // weight(1f) gives the episodes all the width left beside the 200 dp season
                // column.
                LazyColumn(state = episodeListState, modifier = Modifier.weight(1f).onKeyEvent(episodeListKeys)) {
                    items(episodes.size, key = { episodes[it].id }) { index -> episodeItem(this, index) }
                }
            }
        }
        if (showEpisodeJumpPad.value) {
            // Rebuilt each composition, so it always sees the current season's episodes and the
            // latest selection callbacks.
            val submit = EpisodeJumpSubmitter(
                episodeJumpValue, episodeJumpError, episodes, allEpisodes, episodesBySeason, onSeasonSelected, onEpisodeFocused,
                showEpisodeJumpPad, episodeListFocusEnabled, forcedEpisodeFocusId, pendingJumpFocusEpisodeId, focusedSeasonNumber,
            )
            Column(
                modifier = Modifier.align(Alignment.Center).width(320.dp).background(Color(0xFF1B2236), RoundedCornerShape(14.dp))
                    .onKeyEvent(EpisodeJumpPadDismissHandler { showEpisodeJumpPad.value = false }).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Épisode n° ${episodeJumpValue.value}", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                episodeJumpError.value?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 15.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Preview handling lets the OK box see keys before the button itself does.
                    Box(Modifier.onPreviewKeyEvent(EpisodeJumpPadKeyClickHandler(submit))) {
                        SeriesDetailButton("OK", jumpPadFocusRequester, onClick = submit)
                    }
                    SeriesDetailButton("Effacer", onClick = DeleteEpisodeJumpDigitAction(episodeJumpValue, episodeJumpError))
                }
            }
        }
    }
}

/** Carte d'un épisode du choix : image, numéro et titre, durée et état (vu, reprise). */
@Composable
internal fun SeriesEpisodeChooserCard(
    episode: XtreamSeriesEpisode,
    stillUrl: String?,
    playbackState: SeriesEpisodePlaybackState,
    focused: Boolean,
    requestFocusNonce: Int,
    isFirst: Boolean,
    isLast: Boolean,
    onFocus: () -> Unit,
    onMoveLeft: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveUpItem: () -> Unit,
    onMoveDownItem: () -> Unit,
    onClick: () -> Unit,
) {
    val requester = remember { FocusRequester() }
    var hasFocus by remember { mutableStateOf(false) }
    // Runs again whenever the nonce changes, so the same card can be refocused; without the
    // focused flag or with nonce 0 nothing is requested.
    LaunchedEffect(focused, requestFocusNonce) {
        if (focused && requestFocusNonce > 0) runCatching { requester.requestFocus() }
    }
    Row(
        modifier = Modifier.fillMaxWidth()
            .onFocusChanged { if (it.isFocused && !hasFocus) onFocus(); hasFocus = it.isFocused }
            .focusRequester(requester)
            .onKeyEvent { handleEpisodeChooserKey(it, onMoveLeft, onMoveUp, isLast, onMoveDownItem, isFirst, onMoveUpItem) }
            .background(if (hasFocus) Color.White else Color(0xFF243056), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .focusable()
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (stillUrl != null) {
            // Thumbnail cropped to 128 × 72 dp; without a still URL the row has no image slot at
            // all.
            AsyncImage(model = stillUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(128.dp, 72.dp))
        }
        val textColor = if (hasFocus) Color.Black else Color.White
        Column {
            Text("E${episode.episode ?: 0} · ${episode.title}", color = textColor, fontSize = 16.sp, maxLines = 1)
            // Watched wins over resume, so a watched episode never shows a resume time.
            val status = when {
                playbackState.isWatched -> "Vu"
                playbackState.canResume -> "Reprendre à ${formatResumeClock(playbackState.startPositionMs)}"
                else -> null
            }
            // A blank duration is dropped and the line is hidden when both parts are missing;
            // duration "42 min" on a watched episode shows "42 min  ·  Vu".
            listOfNotNull(episode.duration?.takeIf { it.isNotBlank() }, status).takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString("  ·  "), color = if (hasFocus) Color.DarkGray else Color(0xFFB0B0B8), fontSize = 13.sp)
            }
        }
    }
}

/** Ligne d'une saison du choix : numéro, nombre d'épisodes, pastille « en cours ». */
@Composable
internal fun SeriesSeasonRow(
    seasonNumber: Int,
    episodeCount: Int?,
    focused: Boolean,
    inProgress: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    isSelected: Boolean,
    selectionNonce: Int,
    onFocus: () -> Unit,
    onActivate: () -> Unit,
) {
    val requester = remember { FocusRequester() }
    var hasFocus by remember { mutableStateOf(false) }
    // Unlike the card, any positive nonce change requests focus whether or not the row is marked
    // focused.
    LaunchedEffect(selectionNonce) {
        if (selectionNonce > 0) runCatching { requester.requestFocus() }
    }
    Row(
        modifier = Modifier.fillMaxWidth()
            .onFocusChanged { if (it.isFocused && !hasFocus) onFocus(); hasFocus = it.isFocused }
            .focusRequester(requester)
            .onKeyEvent(SeasonRowKeyHandler(isFirst, isLast, onActivate))
            .background(
                when {
                    // A row marked focused is painted as focused even when it does not hold real
                    // focus.
                    hasFocus || focused -> Color.White
                    isSelected -> Color(0xFF3D7BFF)
                    else -> Color(0xFF243056)
                },
                RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onActivate)
            .focusable()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val textColor = if (hasFocus || focused) Color.Black else Color.White
        Text("Saison $seasonNumber", color = textColor, fontSize = 16.sp)
        episodeCount?.let { Text("$it ép.", color = textColor.copy(alpha = 0.7f), fontSize = 13.sp) }
        if (inProgress) Box(Modifier.size(8.dp).background(Color(0xFFFFC107), RoundedCornerShape(4.dp)))
    }
}

/** Le choix d'épisode dans le lecteur d'un épisode : un autre épisode de la série remplace celui qui joue. */
@Composable
internal fun AppRootPlayerEpisodeChooser(state: AppRootRenderLayerHostState, item: PlayingItem, showEpisodeChooser: MutableState<Boolean>) {
    // The series name is the title before its last " · S", so "Show · S1E2" gives "Show"; without
    // that separator the whole title is kept.
    SeriesEpisodeChooser(
        state.userDao, state.baseState.activeUserProfileIdState.value, item.title.substringBeforeLast(" · S"),
        item.episodeQueue, item.contentId, item.posterUrl, showEpisodeChooser,
    ) { episode, startMs -> appRootPlayEpisodeInPlace(state, item, episode, startMs) }
}

/** Lance [episode] de la série de [current] (même file d'épisodes), depuis [startMs]. */
internal fun appRootPlayEpisodeInPlace(state: AppRootRenderLayerHostState, current: PlayingItem, episode: XtreamSeriesEpisode, startMs: Long) {
    state.scope.launch {
        // Without a ready API the coroutine ends and nothing is played.
        val api = state.xtreamConnection.readyXtreamApiOrNull("episode_chooser") ?: return@launch
        // Every field not set here is kept from the playing item; season 2 episode 5 of "Show ·
        // S1E2" gives "Show · S2E5", and a missing episode number gives E0.
        val item = current.copy(
            title = "${current.title.substringBeforeLast(" · S")} · S${episode.season}E${episode.episode ?: 0}",
            url = api.buildSeriesUrl(episode.id, episode.containerExtension),
            contentKey = SeriesProgressStore.episodeContentKey(episode.id),
            contentId = episode.id,
            season = episode.season,
            episode = episode.episode,
            posterUrl = episode.cover ?: current.posterUrl,
            synopsisText = episode.info ?: current.synopsisText,
            startPositionMs = startMs,
        )
        // The router's origin and item are cast back to String and PlayingItem before playback
        // starts.
        AppRootContentRouterHostKt.handlePlayingItem({ origin, playing -> state.launchPlayback(origin as String, playing as PlayingItem) }, "episode_chooser", item)
    }
}
