/*
 * Shows a film's detail page and starts its playback. The page reads the portal's VOD info for the
 * entry and, once that arrives, loads TMDB extras and related films. The saved playback position
 * is watched so the play button can offer to resume. Every field prefers the portal info and falls
 * back to the entry's own value. Playback goes through appRootLaunchMovieFromDetail and
 * launchPlayback, tagged with the "movie_detail" origin, and the extras are cached per film in
 * DetailExtrasCache.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fiche d'un film : affiche, titre, année, genre, durée, note, résumé, distribution et réalisation
 * (les infos VOD du portail, partagées par [XtreamDetailsRequestCache]) ; « Lecture » (« Reprendre à … »
 * s'il a une position enregistrée) lance le film,
 * Retour revient à la grille.
 */
@Composable
internal fun AppRootMovieDetailHost(state: AppRootRenderLayerHostState, entry: PosterEntry, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // Keyed on entry.id, so opening another film clears the previous film's info before the new
    // fetch starts.
    var info by remember(entry.id) { mutableStateOf<XtreamVodInfo?>(null) }
    LaunchedEffect(entry.id) {
        // Without an id or a ready API, info stays null and the page shows only the entry's own
        // fields.
        val id = entry.id ?: return@LaunchedEffect
        val api = state.xtreamConnection.readyXtreamApiOrNull("movie_detail") ?: return@LaunchedEffect
        info = fetchDetailVodInfo(id, api)
    }
    val extras = remember(entry.id) { mutableStateOf<TmdbClient.TmdbExtras?>(null) }
    val related = remember(entry.id) { mutableStateOf<List<PosterEntry>>(emptyList()) }
    // Restarts when info changes and does nothing while info is null, so extras wait for the
    // portal info.
    LaunchedEffect(entry.id, info) { appRootLoadMovieDetailExtras(state, entry, info ?: return@LaunchedEffect, extras, related) }
    val playRequester = remember { FocusRequester() }
    // Wrapped in runCatching because requestFocus throws when the requester is not yet attached to
    // a focusable node.
    LaunchedEffect(Unit) { runCatching { playRequester.requestFocus() } }
    var resumeMs by remember(entry.id) { mutableStateOf(0L) }
    // Again at each write of its playback row (the player saves the film's position).
    LaunchedEffect(entry.id) { entry.id?.let { id -> state.userDao.observePlayback("vod:$id").collect { resumeMs = appRootResumePositionMs(state, "vod:$id") } } }
    val vod = info
    Row(modifier = Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        AsyncImage(
            model = vod?.cover ?: entry.posterUrl,
            contentDescription = entry.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(width = 220.dp, height = 330.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF1C1C24))
        )
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(entry.title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // Blank values are dropped, so a year of "2019" with rating "7.5" and no genre or
            // duration reads "2019  ·  ★ 7.5".
            val facts = listOfNotNull(
                (vod?.year ?: entry.year)?.takeIf { it.isNotBlank() },
                (vod?.genre ?: entry.genre)?.takeIf { it.isNotBlank() },
                (vod?.duration ?: entry.duration)?.takeIf { it.isNotBlank() },
                (vod?.rating ?: entry.rating)?.takeIf { it.isNotBlank() }?.let { "★ $it" },
            )
            if (facts.isNotEmpty()) Text(facts.joinToString("  ·  "), color = Color(0xFFB0B0B8), fontSize = 15.sp)
            (vod?.plot ?: entry.overview)?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.White, fontSize = 15.sp, maxLines = 6) }
            (vod?.cast ?: entry.cast)?.takeIf { it.isNotBlank() }?.let { Text("Avec : $it", color = Color(0xFFB0B0B8), fontSize = 14.sp, maxLines = 2) }
            (vod?.director ?: entry.director)?.takeIf { it.isNotBlank() }?.let { Text("Réalisation : $it", color = Color(0xFFB0B0B8), fontSize = 14.sp, maxLines = 1) }
            var focused by remember { mutableStateOf(false) }
            Box(
                modifier = Modifier
                    .focusRequester(playRequester)
                    .onFocusChanged { focused = it.isFocused }
                    .background(if (focused) Color.White else Color(0xFF3D7BFF), RoundedCornerShape(10.dp))
                    .clickable { appRootLaunchMovieFromDetail(state, entry, vod) }
                    .focusable()
                    .padding(horizontal = 24.dp, vertical = 10.dp)
            ) { Text(if (resumeMs > 0L) "Reprendre à ${formatResumeClock(resumeMs)}" else "Lecture", color = if (focused) Color.Black else Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
            // The single trailer key and the key list are merged and deduplicated, so key A plus
            // [A, B] gives two trailers, A then B.
            val trailers = (listOfNotNull(extras.value?.trailerYoutubeKey) + extras.value?.trailerYoutubeKeys.orEmpty()).distinct()
                .map { TmdbClient.TmdbTrailer(it, "Bande-annonce") }
            // Choosing a related film replaces the shown entry, and the states keyed on entry.id
            // reset for it.
            AppRootDetailExtrasRows(state, entry.title, trailers, extras.value?.cast.orEmpty(), related.value) {
                state.playbackDetailsState.vodDetailsEntryState.value = it
            }
        }
    }
}

/**
 * Lance le film de la fiche : l'adresse du flux (celle de l'affiche, sinon construite par l'API
 * avec l'extension des infos VOD), reprise à la position enregistrée s'il n'est pas vu, passe par
 * [appRootLaunchPlayback] (garde des doubles connexions) jusqu'à l'écran du lecteur.
 */
internal fun appRootLaunchMovieFromDetail(state: AppRootRenderLayerHostState, entry: PosterEntry, info: XtreamVodInfo?) {
    val id = entry.id ?: return
    // The poster's stream address is used first; only a blank one is built from the API with the
    // VOD info's container extension.
    val url = entry.url.ifBlank {
        state.xtreamConnection.readyXtreamApiOrNull("movie_detail_play")?.buildVodUrl(id, info?.containerExtension).orEmpty()
    }
    val item = PlayingItem(
        title = entry.title,
        url = url,
        contentKey = "vod:$id",
        contentType = "VOD",
        contentId = id,
        posterUrl = info?.cover ?: entry.posterUrl,
        synopsisText = info?.plot ?: entry.overview,
        addedAtMs = entry.addedAtMs,
        releaseDate = entry.releaseDate,
    )
    state.scope.launch {
        // The resume position is read inside the coroutine because appRootResumePositionMs
        // suspends.
        val resumed = item.copy(startPositionMs = appRootResumePositionMs(state, "vod:$id"))
        // The router gets the origin "movie_detail" and the resumed item, and passes them back to
        // launchPlayback through the lambda.
        AppRootContentRouterHostKt.handlePlayingItem({ origin, playing -> state.launchPlayback(origin as String, playing as PlayingItem) }, "movie_detail", resumed)
    }
}

/**
 * Extras TMDB de la fiche film : ceux gardés par [DetailExtrasCache] s'ils sont à jour, sinon résolus
 * ([resolveTmdbExtras]) avec les films similaires du catalogue ([RelatedMoviesLoader]), puis gardés.
 */
internal suspend fun appRootLoadMovieDetailExtras(
    state: AppRootRenderLayerHostState,
    entry: PosterEntry,
    info: XtreamVodInfo,
    extras: MutableState<TmdbClient.TmdbExtras?>,
    related: MutableState<List<PosterEntry>>,
) {
    val id = entry.id ?: return
    val context = state.context
    val cache = DetailExtrasCache.getInstance(context)
    // The key combines the playlist hash with every identity field of the film, so a change to any
    // of them gives a different cache entry.
    val key = DetailExtrasCache.keyFor(
        ContentType.VOD, id, DetailExtrasCache.playlistHashFor(context), info.name, info.year,
        info.tmdbId?.toString(), info.imdbId, entry.title, entry.year, entry.releaseDate,
    )
    // The entry's TMDB id counts only when positive; otherwise the id is read from the provider
    // list.
    val providerTmdbId = entry.providerTmdbId?.takeIf { it > 0 } ?: readProviderListTmdbId(context, ContentType.VOD, id)
    // A cached result is used only when it holds extras and its candidate ids still agree with the
    // provider's TMDB id; it then fills both states and skips resolution.
    cache.get(key)?.takeIf { it.tmdbExtras != null && CatalogArtworkIdentityPolicy.detailExtrasAreCurrent(providerTmdbId, it.candidateIds) }?.let {
        extras.value = it.tmdbExtras
        related.value = it.relatedItems
        return
    }
    // Resolution runs on the IO dispatcher, and the year prefers the portal info over the entry.
    val resolution = withContext(Dispatchers.IO) { resolveTmdbExtras(context, id, info, info.name, entry.title, info.year ?: entry.year) }
    extras.value = resolution.extras
    // Candidate ids are wrapped in a state because the loader takes them that way.
    val candidateIds = mutableStateOf(resolution.candidateIds)
    val visibility = ContentVisibilityFilter.load(state.baseState.prefs, state.baseState.activeUserProfileIdState.value, state.baseState.activePlaylistIdState.value)
    // coroutineScope returns only when every coroutine started in it has finished, so
    // related.value holds the loader's results before the cache write below.
    coroutineScope {
        RelatedMoviesLoader(mutableStateOf(false), candidateIds, related, mutableStateOf(false), context, id, visibility, state.xtreamConnection.buildApiOrNull())(this)
    }
    // Only resolutions with extras and at least one candidate id are cached, so a failed lookup is
    // tried again the next time the page opens.
    if (resolution.extras != null && resolution.candidateIds.isNotEmpty()) {
        cache.put(key, DetailExtrasCache.CachedDetailExtras(resolution.extras, resolution.confidence, resolution.candidateIds, related.value, emptyList(), System.currentTimeMillis()))
    }
}
