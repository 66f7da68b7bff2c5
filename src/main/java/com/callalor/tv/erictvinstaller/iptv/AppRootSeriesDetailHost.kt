/*
 * Renders the detail screen of one portal series and holds helpers that other detail screens and
 * the player path reuse. The screen keeps two views of progress: playback rows observed from the
 * user database, and watched keys from WatchedStore. Either can change behind it: the player
 * writes rows through appRootSavePlaybackProgress, and the screen's own mark buttons write watched
 * keys. TMDB extras load once per series through a chain of loaders that pass results through
 * local holders, so their call order matters. Playing an episode captures series progress and
 * resolves a resume position before handing a PlayingItem to the content router.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.remote.PlaybackMutationHint
import com.callalor.tv.erictvinstaller.iptv.remote.RemotePlaybackSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fiche d'une série (infos du portail ouvertes par [openSeriesDetails]) : « Continuer » (premier
 * épisode non vu selon [SeriesProgressStore], repris à sa position enregistrée), bandes-annonces
 * (extras TMDB par [loadSeriesDetailExtras] et [DetailExtrasCache], secours [loadFallbackTrailersBlock]),
 * distribution (fiche de la personne), ligne des saisons et cartes d'épisodes (lecture, vu / non vu
 * dans [WatchedStore]) ; Retour revient à la grille.
 */
@Composable
internal fun AppRootSeriesDetailHost(state: AppRootRenderLayerHostState, entry: PosterEntry, details: XtreamSeriesDetails, onBack: () -> Unit) {
    // System back is intercepted for as long as this composable is in the composition and goes to
    // onBack.
    BackHandler(onBack = onBack)
    val context = state.context
    // An entry without an id shows nothing, because the function returns before any state is
    // remembered.
    val seriesId = entry.id ?: return
    val profileId = state.baseState.activeUserProfileIdState.value
    val watchedPrefs = remember { WatchedStore.prefsFor(context) }
    val episodes = remember(details) {
        // Episodes are flattened in season order, then sorted by season and episode number, with a
        // missing number counting as 0; season 2 holding E3, E1 and an unnumbered one becomes
        // unnumbered, E1, E3. This order drives the continue target and the player's episodeQueue.
        details.episodesBySeason.toSortedMap().values.flatten().sortedWith(compareBy({ it.season }, { it.episode ?: 0 }))
    }
    val seasons = remember(details) { details.episodesBySeason.keys.sorted() }
    // The selection resets when seriesId changes and starts on the lowest season, or 1 when there
    // are no seasons.
    var selectedSeason by remember(seriesId) { mutableIntStateOf(seasons.firstOrNull() ?: 1) }
    // toggleWatched bumps this to restart the collector below, so that watchedKeys is read again
    // after a manual mark.
    var refreshTick by remember { mutableIntStateOf(0) }
    var playbacks by remember(seriesId) { mutableStateOf<Map<Int, PlaybackEntity>>(emptyMap()) }
    var watchedKeys by remember(seriesId) { mutableStateOf<Set<String>>(emptySet()) }
    // Again at each write of a playback row (the player saves its episode's position).
    LaunchedEffect(seriesId, refreshTick) {
        // Each emission keeps only this series' EPISODE rows, keyed by episode id. Watched keys
        // are reloaded in the same pass: appRootSavePlaybackProgress marks an episode watched
        // before upserting its row, so the reload already sees the new mark.
        state.userDao.observePlaybacks().collect { all ->
            playbacks = all.filter { it.seriesId == seriesId && it.contentType == "EPISODE" }.associateBy { it.contentId }
            watchedKeys = WatchedStore.loadAll(watchedPrefs, profileId)
        }
    }
    val extras = remember(seriesId) { mutableStateOf<TmdbClient.TmdbExtras?>(null) }
    val fallbackTrailers = remember(seriesId) { mutableStateOf<List<TmdbClient.TmdbTrailer>>(emptyList()) }
    val relatedEntries = remember(seriesId) { mutableStateOf<List<PosterEntry>>(emptyList()) }
    LaunchedEffect(seriesId) {
        // These holders live only inside this effect and carry results from one loader to the
        // next. Extras must run first, because related titles and fallback trailers depend on its
        // cacheHit and candidateIds; caching runs last. Only extras, fallbackTrailers and
        // relatedEntries outlive the effect.
        val confidence = mutableStateOf<TmdbResolveConfidence?>(null)
        val candidateIds = mutableStateOf<List<Int>>(emptyList())
        val related = mutableStateOf<List<PosterEntry>>(emptyList())
        val cacheHit = mutableStateOf(false)
        loadSeriesDetailExtras(false, details, entry, seriesId, context, extras, confidence, candidateIds, related, fallbackTrailers, cacheHit, mutableStateOf(false))
        loadRelatedSeriesBlock(cacheHit, candidateIds, related, mutableStateOf(false), context, seriesId,
            ContentVisibilityFilter.load(state.baseState.prefs, profileId, state.baseState.activePlaylistIdState.value))
        // Related titles are published once, after their loader has finished.
        relatedEntries.value = related.value
        loadFallbackTrailersBlock(cacheHit, extras, candidateIds, fallbackTrailers)
        cacheDetailExtrasBlock(seriesId, context, details, entry, cacheHit, extras, candidateIds,
            mutableStateOf(confidence.value ?: TmdbResolveConfidence.NONE), related, fallbackTrailers)
    }
    // The main key comes first, then the key list, deduplicated: main "a" with list ["a", "b"]
    // gives ["a", "b"]. Fallback trailers are shown only when TMDB supplies no key.
    val trailers = (listOfNotNull(extras.value?.trailerYoutubeKey) + extras.value?.trailerYoutubeKeys.orEmpty()).distinct()
        .map { TmdbClient.TmdbTrailer(it, "Bande-annonce") }
        .ifEmpty { fallbackTrailers.value }
    val seriesProgress = SeriesProgressSnapshot(episodes.map { it.id }, 0L, 0L)
    // The first unwatched id is mapped back to its episode; it is null when SeriesProgressStore
    // returns no id or the id matches no episode.
    val continueEpisode = SeriesProgressStore.firstUnwatchedEpisodeId(seriesProgress, watchedKeys)
        ?.let { id -> episodes.firstOrNull { it.id == id } }
    // Runs on state.scope. Progress capture and the update acknowledgement happen before the API
    // check, so they take effect even when playback never starts.
    fun play(episode: XtreamSeriesEpisode, startMs: Long? = null) {
        state.scope.launch {
            val key = SeriesProgressStore.episodeContentKey(episode.id)
            // A null startMs means resume from the stored position, which is 0 for watched or
            // barely started episodes. The chooser passes its own start instead.
            val start = startMs ?: appRootResumePositionMs(state, key)
            SeriesProgressStore.capture(state.baseState.prefs, profileId, seriesId, episodes.map { it.id }, entry.serverModifiedAtMs ?: 0L)
            // This block records the series' server modification time for the profile and playlist
            // scope. It is handed to the helper rather than run here.
            appRootAcknowledgeSeriesUpdateAfterRealProgress {
                val scopeId = SeriesUpdateAcknowledgementStore.scopeId(profileId, state.baseState.activePlaylistIdState.value)
                SeriesUpdateAcknowledgementStore.acknowledge(SeriesUpdateAcknowledgementStore.prefsFor(context), scopeId, seriesId, entry.serverModifiedAtMs ?: 0L)
            }
            // Without a ready API the launch ends silently, with no message.
            val api = state.xtreamConnection.readyXtreamApiOrNull("series_detail_play") ?: return@launch
            val item = PlayingItem(
                title = "${entry.title} · S${episode.season}E${episode.episode ?: 0}",
                url = api.buildSeriesUrl(episode.id, episode.containerExtension),
                contentKey = key,
                contentType = "EPISODE",
                contentId = episode.id,
                seriesId = seriesId,
                season = episode.season,
                episode = episode.episode,
                episodeQueue = episodes,
                posterUrl = episode.cover ?: entry.posterUrl,
                synopsisText = episode.info ?: entry.overview,
                startPositionMs = start,
            )
            // The router's callback takes untyped arguments, which are cast back before launching
            // playback.
            AppRootContentRouterHostKt.handlePlayingItem({ origin, playing -> state.launchPlayback(origin as String, playing as PlayingItem) }, "series_detail", item)
        }
    }
    fun toggleWatched(episode: XtreamSeriesEpisode) {
        val key = SeriesProgressStore.episodeContentKey(episode.id)
        // The mark flips according to the watchedKeys currently shown, not a fresh read.
        if (key in watchedKeys) WatchedStore.unmarkWatched(watchedPrefs, profileId, key) else WatchedStore.markWatched(watchedPrefs, profileId, key)
        val now = WatchedStore.loadAll(watchedPrefs, profileId)
        // The series flag is set from a fresh read and is true only when every episode key is
        // present; unmarking one of ten watched episodes passes false.
        updateSeriesWatchedState(episodes, episodes.all { SeriesProgressStore.episodeContentKey(it.id) in now }, watchedPrefs, profileId, "series:$seriesId", null) {}
        refreshTick++
    }
    val continueRequester = remember { FocusRequester() }
    // The episode chooser (« Épisodes »), opened on the episode to continue.
    val showEpisodeChooser = remember(seriesId) { mutableStateOf(false) }
    val chooserSeason = remember(seriesId) { mutableStateOf(selectedSeason) }
    val chooserEpisodeId = remember(seriesId) { mutableStateOf<Int?>(null) }
    // Runs on the first composition and whenever the chooser closes, moving focus back to the main
    // play button. requestFocus throws when the requester is not attached to a node, for example
    // when there are no episodes, and runCatching absorbs that.
    LaunchedEffect(showEpisodeChooser.value) { if (!showEpisodeChooser.value) runCatching { continueRequester.requestFocus() } }
    // While the chooser is open, the detail column is not composed at all.
    if (showEpisodeChooser.value) {
        SeriesEpisodeChooser(state.userDao, profileId, entry.title, episodes, chooserEpisodeId.value, entry.posterUrl, showEpisodeChooser) { episode, startMs -> play(episode, startMs) }
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(entry.title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // Portal values win over the poster entry's. Blank values are dropped, and the rating gets
        // a star prefix.
        val facts = listOfNotNull(
            (details.info.year ?: entry.year)?.takeIf { it.isNotBlank() },
            (details.info.genres ?: entry.genre)?.takeIf { it.isNotBlank() },
            (details.info.rating ?: entry.rating)?.takeIf { it.isNotBlank() }?.let { "★ $it" },
        )
        if (facts.isNotEmpty()) Text(facts.joinToString("  ·  "), color = Color(0xFFB0B0B8), fontSize = 15.sp)
        (details.info.plot ?: entry.overview)?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.White, fontSize = 15.sp, maxLines = 4) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // When no unwatched episode is found, the button falls back to the first episode.
            val target = continueEpisode ?: episodes.firstOrNull()
            if (target != null) {
                // Resume is offered only for a positive stored position that skipResumeSeek does
                // not reject.
                val resumeMs = playbacks[target.id]?.positionMs?.takeIf { !VodRelaunchRules.skipResumeSeek(it) && it > 0L }
                // Resume wins, then "Continuer" once at least one episode is watched, else plain
                // play. A stored position of 3725000 ms on S1E2 reads "Reprendre S1E2 à 1:02:05".
                val label = when {
                    resumeMs != null -> "Reprendre S${target.season}E${target.episode ?: 0} à ${formatResumeClock(resumeMs)}"
                    continueEpisode != null && SeriesProgressStore.watchedCount(seriesProgress, watchedKeys) > 0 -> "Continuer S${target.season}E${target.episode ?: 0}"
                    else -> "Lecture S${target.season}E${target.episode ?: 0}"
                }
                // Only this button carries continueRequester, so it is where focus returns when
                // the chooser closes.
                SeriesDetailButton(label, continueRequester) { play(target) }
                SeriesDetailButton("Épisodes") { openSeriesEpisodeChooser(1, continueEpisode, episodes.firstOrNull(), chooserSeason, chooserEpisodeId, showEpisodeChooser) }
            }
        }
        // TMDB cast is preferred. Otherwise the portal's comma-separated string is trimmed and
        // blanks are dropped, so "A, B,, C" gives A, B, C.
        val cast = extras.value?.cast.orEmpty().ifEmpty { details.info.cast?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() }.orEmpty() }
        AppRootDetailExtrasRows(state, entry.title, trailers, cast, relatedEntries.value) { related ->
            related.id?.let { id -> state.scope.launch { appRootOpenSeriesFromPoster(state, id) } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            seasons.forEach { season ->
                SeriesDetailButton("Saison $season", selected = season == selectedSeason) { selectedSeason = season }
            }
        }
        // Only the selected season's episodes are listed, in sorted order.
        episodes.filter { it.season == selectedSeason }.forEach { episode ->
            val watched = SeriesProgressStore.episodeContentKey(episode.id) in watchedKeys
            val playback = playbacks[episode.id]
            // Watched takes precedence; otherwise position times 100 divided by duration, clamped
            // to 0..100, so 1800000 of 2400000 ms shows "75 %". With no row or a zero duration,
            // only the title is shown.
            val progress = when {
                watched -> "Vu"
                playback != null && playback.durationMs > 0L -> "${(playback.positionMs * 100 / playback.durationMs).coerceIn(0L, 100L)} %"
                else -> null
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SeriesDetailButton(listOfNotNull("E${episode.episode ?: 0} · ${episode.title}", progress).joinToString("  ·  ")) { play(episode) }
                SeriesDetailButton(if (watched) "Marquer non vu" else "Marquer vu") { toggleWatched(episode) }
            }
        }
    }
}

/** Position de reprise enregistrée d'un contenu (« vod:<id> », « ep:<id> ») : 0 s'il est vu ou à peine commencé. */
internal suspend fun appRootResumePositionMs(state: AppRootRenderLayerHostState, key: String): Long {
    val profileId = state.baseState.activeUserProfileIdState.value
    // A watched content always restarts from the beginning.
    if (WatchedStore.isWatched(WatchedStore.prefsFor(state.context), profileId, key)) return 0L
    // The row is read on the IO dispatcher; a failing read or a missing row counts as position 0.
    val position = withContext(Dispatchers.IO) { runCatching { state.userDao.getPlayback(key) }.getOrNull() }?.positionMs ?: 0L
    return if (position <= 0L || VodRelaunchRules.skipResumeSeek(position)) 0L else position
}

/**
 * Position d'un film ou d'un épisode lu, dans la base du profil ; vu à 85 % de sa durée (le seuil des
 * « déjà vus » : [WatchedStore], et la série quand tous ses épisodes le sont), puis envoyée au serveur
 * ([RemotePlaybackSyncManager.pushIfDue], forcé quand le lecteur s'arrête ou se ferme).
 */
internal suspend fun appRootSavePlaybackProgress(state: AppRootRenderLayerHostState, item: PlayingItem, positionMs: Long, durationMs: Long, stopping: Boolean) {
    // Nothing is saved, pushed or marked when contentKey, contentType or contentId is null.
    val key = item.contentKey ?: return
    val playback = PlaybackEntity(key, item.contentType ?: return, item.contentId ?: return, item.seriesId, item.season, item.episode,
        item.title, item.posterUrl, positionMs, durationMs, System.currentTimeMillis())
    val profileId = state.baseState.activeUserProfileIdState.value
    // The threshold is checked on every save. With a duration of 2400000 ms, the mark applies from
    // 2040000 ms. The comparison is done in Float.
    if (durationMs > 0L && positionMs >= durationMs * 0.85f) {
        val watchedPrefs = WatchedStore.prefsFor(state.context)
        WatchedStore.markWatched(watchedPrefs, profileId, key)
        val watched = WatchedStore.loadAll(watchedPrefs, profileId)
        // Only items with a seriesId recompute the series flag, from the queue carried by the
        // item.
        item.seriesId?.let { seriesId ->
            updateSeriesWatchedState(item.episodeQueue, item.episodeQueue.all { SeriesProgressStore.episodeContentKey(it.id) in watched }, watchedPrefs, profileId, "series:$seriesId", null) {}
        }
    }
    // A failing upsert is swallowed, and the push below still runs.
    withContext(Dispatchers.IO) { runCatching { state.userDao.upsertPlayback(playback) } }
    // A stop or close forces the push; otherwise pushIfDue decides whether to send.
    RemotePlaybackSyncManager.pushIfDue(state.context, state.userDao, profileId, force = stopping, hint = PlaybackMutationHint.forContentKey(key))
}

internal fun formatResumeClock(ms: Long): String {
    // Milliseconds are truncated to whole seconds. Hours appear only from one hour up: 3725000
    // gives "1:02:05" and 65000 gives "1:05".
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** Bouton de la fiche (focus : fond blanc). */
@Composable
internal fun SeriesDetailButton(label: String, focusRequester: FocusRequester? = null, selected: Boolean = false, onClick: () -> Unit) {
    // Each button tracks its own focus. When focused it shows a white background with black text.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .background(
                when {
                    // The focus colour overrides the selected colour, so a selected season turns
                    // white while focused.
                    focused -> Color.White
                    selected -> Color(0xFF3D7BFF)
                    else -> Color(0xFF243056)
                },
                RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) { Text(label, color = if (focused) Color.Black else Color.White, fontSize = 15.sp) }
}

/**
 * Lit une bande-annonce : [TrailerResolver] demande ses sources au proxy (attente s'il la prépare),
 * puis le lecteur l'ouvre comme élément « TRAILER » ; sans source, un message le dit.
 */
internal fun appRootPlayTrailer(state: AppRootRenderLayerHostState, title: String, youtubeKey: String) {
    state.scope.launch {
        val result = TrailerResolver.resolve(state.context, youtubeKey, waitForPending = true)
        // Only the first source is played.
        val url = result.sources.firstOrNull()
        if (url == null) {
            state.baseState.uiState.toast = "Bande-annonce indisponible"
            return@launch
        }
        val item = PlayingItem(title = "$title · Bande-annonce", url = url, contentKey = "trailer:$youtubeKey", contentType = "TRAILER")
        AppRootContentRouterHostKt.handlePlayingItem({ origin, playing -> state.launchPlayback(origin as String, playing as PlayingItem, true) }, "trailer", item)
    }
}

/**
 * Rangées communes des fiches : bandes-annonces (une vignette par vidéo, lue par [appRootPlayTrailer] ;
 * aucune rangée sans vidéo), distribution (fiche TMDB de la personne) et titres similaires du catalogue.
 */
@Composable
internal fun AppRootDetailExtrasRows(
    state: AppRootRenderLayerHostState,
    title: String,
    trailers: List<TmdbClient.TmdbTrailer>,
    cast: List<String>,
    related: List<PosterEntry>,
    onRelated: (PosterEntry) -> Unit,
) {
    // Down from a trailer goes to the first actor of the cast rail.
    val castRequester = remember { FocusRequester() }
    if (trailers.isNotEmpty()) {
        Text("Bandes-annonces", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // The thumbnail strip (TrailerThumbnailItemContent): OK on a trailer plays it.
        val keys = trailers.map { it.youtubeKey }
        // The item content is built once per composition and then called for each index of the
        // row. A trailer with no name gets an empty label.
        val thumbnail = TrailerThumbnailItemContent(keys, null, null, 0, keys, state.context, {}, FocusRequester(), {}, castRequester,
            { appRootPlayTrailer(state, title, it) }, trailers.associate { it.youtubeKey to it.name.orEmpty() }, title)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(keys.size, TrailerThumbnailStripKey({ _, key -> key }, keys), TrailerThumbnailContentType(keys)) { thumbnail(this, it) }
        }
    }
    if (cast.isNotEmpty()) {
        Text("Distribution", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // The cast rail (CinematicCastRailItem): OK on an actor opens their TMDB sheet (TmdbPersonSheet).
        val members = cast.take(8).map { TmdbClient.TmdbCastMember(null, it) }
        val castItem = CinematicCastRailItem(members, state.personActions::openTmdbPersonSheet, castRequester, null, null, {}, { false }, { false }, members)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(members.size, contentType = CastCardContentTypeLambda(members)) { castItem(this, it) }
        }
    }
    if (related.isNotEmpty()) {
        Text("Titres similaires", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // At most ten related titles are shown, as plain text buttons.
            related.take(10).forEach { item -> SeriesDetailButton(item.title) { onRelated(item) } }
        }
    }
}
