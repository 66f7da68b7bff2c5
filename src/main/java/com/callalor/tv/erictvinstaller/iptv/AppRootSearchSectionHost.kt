/*
 * Renders the search screen and drives two search paths through the shared UI state. The classic
 * local search reruns whenever the query, profile, playlist or AI mode changes; the AI search runs
 * when the submit token is bumped. Both write results, loading and responses back to the UI state.
 * This composable then groups those results into rows by content type and by guide bucket, with
 * scroll states and focus requesters keyed by row so the field's key handler and each item can
 * move focus across rows. Each kind of result opens through one dispatcher that needs a ready
 * Xtream API. Dictation fills the query, and a spoken play command waits in directPlay until the
 * next classic search uses it.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Both the types searched and the order of their rows on screen.
 */
private val SEARCH_TYPES = listOf(ContentType.LIVE, ContentType.RADIO, ContentType.VOD, ContentType.SERIES)
/**
 * Caps the raw local hits per query before ranking.
 */
private const val LOCAL_SEARCH_RESULT_LIMIT = 60
/**
 * A whole-word year from 1900 to 2099. Its first match filters the ranking, so "alien 1979" gives
 * 1979.
 */
private val searchYear = Regex("\\b(19\\d{2}|20\\d{2})\\b")

/**
 * La recherche du catalogue : le champ de saisie, puis les résultats du catalogue local (chaînes,
 * radios, films, séries) triés par pertinence et filtrés par la visibilité du profil. Une chaîne se
 * lance, une radio passe en arrière-plan, un film ou une série remplit sa fiche. En mode IA, la
 * question part au proxy IA du compte (interprétation puis recommandation parmi le catalogue) et
 * ses propositions s'affichent en cartes ; la dictée remplit la requête et une commande vocale
 * « lance <chaîne> » lance la chaîne trouvée seule. Retour ramène à la section d'origine.
 */
@Composable
internal fun AppRootSearchSectionHost(state: AppRootRenderLayerHostState, playerReplay: PlayerReplayController? = null) {
    val base = state.baseState
    val ui = base.uiState
    val playback = state.playbackDetailsState
    val profileId = base.activeUserProfileIdState.value
    val playlistId = base.activePlaylistIdState.value
    // Refusal or failure text from the AI. It is cleared on a new submit or a mode toggle.
    var aiMessage by remember { mutableStateOf<String?>(null) }
    // A play command heard by dictation. It waits here until a classic search can resolve it.
    var directPlay by remember { mutableStateOf<AppRootDirectPlayRequest?>(null) }
    val voiceFocus = remember { FocusRequester() }
    val searchFieldFocus = remember { FocusRequester() }
    val aiModeFocus = remember { FocusRequester() }
    // Back always leaves through returnFromSearch, whatever has focus.
    BackHandler { state.searchReturnActions.returnFromSearch() }
    // Compose cancels the running block when any key changes, so each edit restarts the search,
    // and the finally still resets loading.
    LaunchedEffect(ui.globalSearchQuery, profileId, playlistId, ui.globalSearchAiMode) {
        val query = ui.globalSearchQuery.trim()
        // In AI mode this effect does nothing and leaves the list to the AI search, which writes
        // to the same state.
        if (ui.globalSearchAiMode) return@LaunchedEffect
        // Under two characters after trimming, "a" for example, both result lists empty and
        // loading is never set.
        if (query.length < 2) {
            ui.globalSearchResults = emptyList()
            ui.globalSearchProgramResults = emptyList()
            return@LaunchedEffect
        }
        ui.globalSearchLoading = true
        try {
            val visibility = ContentVisibilityFilter.load(base.prefs, profileId, playlistId)
            val raw = loadFastLocalResults(state.context, playlistId, state.catalogDao, query, LOCAL_SEARCH_RESULT_LIMIT, SEARCH_TYPES)
            // A mutable box holding the year, as the ranking helper expects. It is null when the
            // query has no year.
            val year = Ref.ObjectRef<Int?>().apply { element = searchYear.find(query)?.value?.toIntOrNull() }
            // Local results are published before the TMDB and guide steps, so they show while
            // those steps still run.
            ui.globalSearchResults = loadLocalResults(visibility, ui.globalSearchAiMode, raw, normalizeForSearch(query), year)
            // directPlay is cleared before the lookup, so a command is tried once even when no
            // single exact match is found.
            directPlay?.let { request ->
                directPlay = null
                appRootDirectPlayFindSingleExact(request, ui.globalSearchResults)?.let { stream ->
                    openSearchResult(state, playback, ContentType.valueOf(stream.type), stream)
                }
            }
            // Un nom d'acteur ou de réalisateur (la personne de la fiche TMDB quand la recherche en vient)
            // ajoute ensuite les titres du catalogue tirés de sa filmographie TMDB.
            val personHint = ui.globalSearchPersonHint?.takeIf { it.name.trim() == query }
            val extra = appRootGlobalSearchTmdbExtra(false, raw, state.context, playlistId, state.catalogDao, personHint?.name ?: query, personHint, normalizeForSearch(query))
            // Re-ranked from raw plus extra rather than appended, so ranking and visibility cover
            // the combined list.
            if (extra.isNotEmpty()) ui.globalSearchResults = loadLocalResults(visibility, ui.globalSearchAiMode, raw + extra, normalizeForSearch(query), year)
            // Puis les programmes du guide TV dont le titre contient la requête (rangées En ce moment / À venir).
            classicProgramsDeferred(
                { ui.globalSearchProgramResults = it }, Ref.BooleanRef().apply { element = true }, { ui.globalSearchLoading = it },
                Ref.BooleanRef(), state.context, state.catalogDao, playlistId.orEmpty(), query, normalizeForSearch(query), raw,
                AppRootAiSearchMediaHint.PROGRAM, visibility,
            )
        } finally {
            // Runs even when the search is cancelled by a new query, so the spinner cannot stick.
            ui.globalSearchLoading = false
        }
    }
    LaunchedEffect(ui.globalSearchAiSubmitToken) {
        // A token of 0 means no request, which covers first composition and the reset below.
        if (ui.globalSearchAiSubmitToken == 0) return@LaunchedEffect
        aiMessage = null
        ui.globalSearchAiResponse = null
        ui.globalSearchLoading = true
        try {
            aiMessage = runAiSearch(state, ui, playback, ui.globalSearchAiSubmittedQuery)
            // Reset only after a run that completes without throwing. The change restarts this
            // effect, which then stops at the guard; after a failure the token keeps its value.
            ui.globalSearchAiSubmitToken = 0
        } finally {
            ui.globalSearchLoading = false
        }
    }
    // Asks for the microphone once. If granted, dictation starts; otherwise a toast explains why.
    val voicePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoiceSearch(state.context, ui) { directPlay = it } else ui.toast = "Micro non autorisé."
    }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val results = ui.globalSearchResults
        // Guide programme rows are hidden in AI mode.
        val programResults = ui.globalSearchProgramResults.takeUnless { ui.globalSearchAiMode }.orEmpty()
        // Groups follow SEARCH_TYPES order, and types with no results are dropped.
        val groups = SEARCH_TYPES.map { type -> type to results.filter { it.type == type.name } }.filter { it.second.isNotEmpty() }
        // Une rangée par type : tuiles pour les chaînes et radios, affiches pour les films et séries
        // (AppRootSearchPanelItemsIndexed3) ; puis une rangée par moment des programmes du guide (SearchProgramResultItem).
        val grouped = groups.associate { (type, streams) -> type.name to streams }
        val programResultsByBucket = programResults.groupBy { it.bucket }
        val programRows = SEARCH_PROGRAM_ROWS.filter { !programResultsByBucket[it.first].isNullOrEmpty() }
        // Visible row keys in screen order, type rows first and then programme rows. The key
        // handler moves between rows by this list.
        val visibleResultTypes = groups.map { it.first.name } + programRows.map { it.second }
        // A scroll state is remembered for every possible row, visible or not, so the number and
        // order of remember calls stay the same on every recomposition.
        val resultRowListStates = (SEARCH_TYPES.map { it.name } + SEARCH_PROGRAM_ROWS.map { it.second }).associateWith { rememberLazyListState() }
        // Rebuilt when the results change: one requester per item index in each visible row.
        val resultItemFocusRequesters = remember(results, programResults) {
            grouped.mapValues { (_, l) -> l.indices.associateWith { FocusRequester() } } +
                programRows.associate { (bucket, key) -> key to programResultsByBucket.getValue(bucket).indices.associateWith { FocusRequester() } }
        }
        // The last focused index per row key. It survives result changes, unlike the requesters.
        val resultFocusedIndexByType = remember { mutableStateMapOf<String, Int>() }
        val resultsListState = rememberLazyListState()
        val focusScope = rememberCoroutineScope()
        Text(sectionTitle(Section.SEARCH), color = Color.White, fontSize = 24.sp)
        SearchResultRow("Recherche vocale", Modifier.focusRequester(voiceFocus)) {
            // Dictation starts at once when the microphone is already allowed; otherwise the
            // permission request is sent first.
            if (ContextCompat.checkSelfPermission(state.context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                startVoiceSearch(state.context, ui) { directPlay = it }
            } else {
                voicePermission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        // The field's keys (SearchFieldKeyHandler): Down to the results, Right to the AI mode, OK opens the keyboard.
        Row { BasicTextField(
            value = ui.globalSearchQuery,
            onValueChange = { ui.globalSearchQuery = it },
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 18.sp),
            cursorBrush = SolidColor(Color.White),
            modifier = Modifier.fillMaxWidth().background(Color(0xFF243056), RoundedCornerShape(10.dp)).padding(12.dp)
                .focusRequester(searchFieldFocus).onPreviewKeyEvent(SearchFieldKeyHandler(
                    this, mutableStateOf(ui.globalSearchQuery), aiModeFocus, ui.globalSearchQuery, emptyList(), ui.globalSearchAiMode,
                    visibleResultTypes, resultFocusedIndexByType, focusScope, resultsListState, voiceFocus, "EPG_REPLAY", "EPG_NOW", "EPG_FUTURE",
                    grouped, programResultsByBucket, resultsListState, resultRowListStates, resultItemFocusRequesters, this@Column,
                    LocalView.current, searchFieldFocus, LocalSoftwareKeyboardController.current, state.context, mutableStateOf(false),
                )),
            decorationBox = { field ->
                Box {
                    // Placeholder text shown only while the query is empty.
                    if (ui.globalSearchQuery.isEmpty()) Text("Titre, chaîne, radio…", color = Color(0xFF8EA1C4), fontSize = 18.sp)
                    field()
                }
            }
        ) }
        // Toggling the mode is a key of the classic search effect, so switching back to classic
        // reruns the search for the current query.
        SearchResultRow(if (ui.globalSearchAiMode) "Mode IA : activé" else "Mode IA : désactivé", Modifier.focusRequester(aiModeFocus)) {
            ui.globalSearchAiMode = !ui.globalSearchAiMode
            aiMessage = null
        }
        if (ui.globalSearchAiMode) {
            SearchResultRow("Demander à l'IA") {
                ui.globalSearchAiSubmittedQuery = ui.globalSearchQuery
                // The query is copied before the token is bumped, so typing afterwards does not
                // change the question already sent.
                ui.globalSearchAiSubmitToken++
            }
        }
        aiMessage?.let { Text(it, color = Color(0xFFFFB4A9), fontSize = 15.sp) }
        // The AI response stays in state when the mode is switched off but is shown only in AI
        // mode.
        ui.globalSearchAiResponse?.takeIf { ui.globalSearchAiMode }?.let { answer ->
            if (answer.intro.isNotBlank()) Text(answer.intro, color = Color.White, fontSize = 16.sp)
            answer.items.forEach { item ->
                Text("• ${item.title}" + item.reason.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty(), color = Color(0xFFCFD8EA), fontSize = 15.sp)
            }
            if (answer.clarifyQuestion.isNotBlank()) Text(answer.clarifyQuestion, color = Color.White, fontSize = 15.sp)
            if (answer.conclusion.isNotBlank()) Text(answer.conclusion, color = Color(0xFF8EA1C4), fontSize = 14.sp)
        }
        when {
            // « Recherche… » shows only while nothing is listed yet, so earlier results stay
            // visible during a rerun.
            ui.globalSearchLoading && results.isEmpty() -> Text("Recherche…", color = Color.White, fontSize = 15.sp)
            // « Aucun résultat » needs classic mode, a query of at least two characters and both
            // lists empty.
            !ui.globalSearchAiMode && ui.globalSearchQuery.trim().length >= 2 && results.isEmpty() && programResults.isEmpty() -> Text("Aucun résultat", color = Color.White, fontSize = 15.sp)
        }
        // Shared by every row. The type comes from the stream's stored type name.
        val open: (StreamEntity) -> Unit = { stream -> state.scope.launch { openSearchResult(state, playback, ContentType.valueOf(stream.type), stream) } }
        val thisColumn = this
        LazyColumn(state = resultsListState, modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            groups.forEachIndexed { groupIndex, (type, streams) ->
                item(key = "h_${type.name}") {
                    Text("${searchGroupLabel(type)} (${streams.size})", color = Color(0xFF8EA1C4), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                }
                item(key = "r_${type.name}") {
                    // Builds the item renderer for this row. The row index is the group index,
                    // matching its place in visibleResultTypes.
                    val panelItem = AppRootSearchPanelItemsIndexed3(
                        streams, type.name, { it.toSearchPosterEntry(ContentType.valueOf(it.type), "") }, streams, groupIndex, thisColumn,
                        visibleResultTypes, programResultsByBucket, grouped, focusScope, resultsListState, resultRowListStates,
                        resultItemFocusRequesters, { _, _ -> }, open, open, emptyMap(), { false }, voiceFocus,
                        resultFocusedIndexByType, "EPG_REPLAY", "EPG_NOW", "EPG_FUTURE", open, open,
                    )
                    // Uses the scroll state remembered for this type, so the row keeps its scroll
                    // across recompositions.
                    LazyRow(state = resultRowListStates.getValue(type.name), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(count = streams.size, key = { "${type.name}_${streams[it].id}" }) { index ->
                            Box(modifier = Modifier.width(if (type == ContentType.LIVE || type == ContentType.RADIO) 200.dp else 150.dp)) {
                                // Live and radio tiles are 200 dp wide and posters 150 dp.
                                panelItem(this@items, index)
                            }
                        }
                    }
                }
            }
            // Programme rows are placed after the type rows, so a row's index is groups.size +
            // rowIndex.
            programRows.forEachIndexed { rowIndex, (bucket, key) ->
                val programs = programResultsByBucket.getValue(bucket)
                item(key = "h_$key") {
                    Text("${searchProgramRowLabel(bucket)} (${programs.size})", color = Color(0xFF8EA1C4), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                }
                item(key = "r_$key") {
                    val programItem = SearchProgramResultItem(
                        programs, groups.size + rowIndex, thisColumn, visibleResultTypes, programResultsByBucket, grouped, focusScope,
                        resultsListState, resultRowListStates, resultItemFocusRequesters, voiceFocus, resultFocusedIndexByType,
                        "EPG_REPLAY", "EPG_NOW", "EPG_FUTURE", { false }, programs, key, { _, _ -> },
                        { program ->
                            // A Replay result plays the programme from its start, as a past programme of the guide does.
                            state.scope.launch {
                                // Nothing happens when no live stream matches the programme.
                                val stream = loadLiveStreamForProgram(state.catalogDao, program) ?: return@launch
                                // With no replay controller, the default, a Replay result does
                                // nothing.
                                playerReplay?.playFromGuide(appRootStreamEntityToXtream(ContentType.LIVE, stream),
                                    XtreamCatchupProgram(title = program.programTitle, startMs = program.startMs, endMs = program.endMs, hasArchive = true))
                            }
                        }, open,
                    )
                    LazyRow(state = resultRowListStates.getValue(key), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Item keys combine the row key with the result key, which already joins
                        // the stream id and the start time.
                        items(count = programs.size, key = { "${key}_${programs[it].key}" }) { index ->
                            Box(modifier = Modifier.width(200.dp)) { programItem(this@items, index) }
                        }
                    }
                }
            }
        }
    }
}

/** Les rangées des programmes du guide trouvés, dans l'ordre, avec la clé de leur rangée. */
private val SEARCH_PROGRAM_ROWS = listOf(
    SearchProgramBucket.REPLAY to "EPG_REPLAY",
    SearchProgramBucket.NOW to "EPG_NOW",
    SearchProgramBucket.FUTURE to "EPG_FUTURE",
)

/**
 * Row titles for the three guide buckets.
 */
private fun searchProgramRowLabel(bucket: SearchProgramBucket): String = when (bucket) {
    SearchProgramBucket.REPLAY -> "Replay"
    SearchProgramBucket.NOW -> "En ce moment"
    SearchProgramBucket.FUTURE -> "À venir"
}

/**
 * Other types fall back to their enum name.
 */
private fun searchGroupLabel(type: ContentType): String = when (type) {
    ContentType.LIVE -> "Chaînes"
    ContentType.RADIO -> "Radios"
    ContentType.VOD -> "Films"
    ContentType.SERIES -> "Séries"
    else -> type.name
}

/**
 * Without a ready Xtream API nothing opens and no message is shown.
 */
private fun openSearchResult(state: AppRootRenderLayerHostState, playback: AppRootPlaybackDetailsStateBundle, type: ContentType, stream: StreamEntity) {
    val api = state.xtreamConnection.readyXtreamApiOrNull("search") ?: return
    when (type) {
        // Live goes through the shared playing-item router with origin "search".
        ContentType.LIVE -> AppRootContentRouterHostKt.handlePlayingItem(
            { origin, item -> state.launchPlayback(origin as String, item as PlayingItem) }, "search",
            livePlayingItem(api, appRootStreamEntityToXtream(ContentType.LIVE, stream))
        )
        // A radio starts in the background, so the search screen stays up.
        ContentType.RADIO -> state.radioPlaybackActions.startRadioBackground(
            RadioNowPlaying(stream.id, stream.name, api.buildLiveUrl(stream.id, stream.containerExtension), stream.icon, stream.epgChannelId, stream.categoryId)
        )
        // Setting the VOD entry opens its detail with a playable URL.
        ContentType.VOD -> playback.vodDetailsEntryState.value = stream.toSearchPosterEntry(type, api.buildVodUrl(stream.id, stream.containerExtension))
        // The series id and poster are set before the entry.
        ContentType.SERIES -> {
            playback.seriesDetailsSeriesIdState.value = stream.id
            playback.seriesDetailsPosterUrlState.value = stream.icon
            playback.seriesDetailsEntryState.value = stream.toSearchPosterEntry(type, api.buildSeriesUrl(stream.id, stream.containerExtension))
        }
        else -> Unit
    }
}

/**
 * Maps a catalogue row to a detail entry. A missing server added time becomes 0.
 */
private fun StreamEntity.toSearchPosterEntry(type: ContentType, url: String): PosterEntry = PosterEntry(
    id = id, title = name, url = url, contentType = type, posterUrl = icon, year = year, overview = plot,
    rating = rating, genre = genre, categoryId = categoryId, addedAtMs = serverAddedAtMs ?: 0L,
    cast = cast, director = director, releaseDate = releaseDate, providerTmdbId = tmdbId,
)

/**
 * Recherche IA : l'interprétation de la question, puis, avec les flux du catalogue qu'elle désigne
 * (titre, requête nettoyée, mots-clés), la recommandation parmi eux. Renvoie le message à afficher
 * en cas de refus ou d'échec, null sinon ; l'action directe proposée est exécutée.
 */
private suspend fun runAiSearch(state: AppRootRenderLayerHostState, ui: AppRootUiState, playback: AppRootPlaybackDetailsStateBundle, query: String): String? {
    // Step one interprets the question. A null answer gives the generic message, and a refusal
    // gives its own message, or the generic one when that is blank.
    val interpreted = AiSearchClient.interpret(state.context, query, aiSearchTypeLabels(SEARCH_TYPES), "fr")
    val intent = interpreted?.takeIf { it.ok }?.result ?: return interpreted?.message?.ifBlank { null } ?: "Recherche intelligente indisponible."
    val playlistId = state.baseState.activePlaylistIdState.value
    val pool = AiSearchCandidatesBuildPool3(state.context, playlistId.orEmpty(), state.catalogDao, SEARCH_TYPES)
    // Seeds from title, cleaned query and keywords. For title "Alien", query "alien" and keyword
    // "x", both spellings are kept because distinct is case-sensitive, while "x" is dropped as
    // shorter than two characters.
    val seeds = (listOf(intent.title, intent.cleanQuery) + intent.keywords).map { it.trim() }.filter { it.length >= 2 }.distinct()
    // Deduplicated by type and id, then capped at 240 candidates for step two.
    val streams = seeds.flatMap { pool(it) }.distinctBy { it.type to it.id }.take(240)
    // With no candidates, the interpretation itself becomes the outcome.
    val outcome = if (streams.isEmpty()) interpreted else interpretAiSearch(
        query, state.context, streams.map { it.toAiCandidate() }, false, "fr", aiSearchTypeLabels(SEARCH_TYPES), ui.globalSearchAiConversation
    )
    // Failure returns the outcome's message, or the generic one when that is blank.
    val result = outcome.result?.takeIf { outcome.ok } ?: return outcome.message.ifBlank { "Recherche intelligente indisponible." }
    val items = AiSearchDisplayOrder.orderedItems(result.answerItems, emptyMap())
    // 0.873 becomes 87. A confidence of 0 or below gives null.
    val confidence = (result.confidence * 100).roundToInt().takeIf { result.confidence > 0.0 }
    // The action key is the first item with a stream key, and only when an action is set;
    // otherwise it is empty.
    val response = AppRootAiSearchResponse(
        intro = result.answer, items = items, conclusion = result.conclusion, confidencePercent = confidence,
        clarifyQuestion = result.clarifyQuestion, clarifyOptions = result.clarifyOptions, directAction = result.action,
        directActionKey = items.firstOrNull { result.action.isNotBlank() && it.streamKey.isNotBlank() }?.streamKey.orEmpty(),
        followUps = result.followUps,
    )
    ui.globalSearchAiResponse = response
    ui.globalSearchConfidencePercent = confidence
    // Each question and a summary of its answer are added to the conversation, which the next call
    // receives.
    ui.globalSearchAiConversation = AiSearchConversation.append(ui.globalSearchAiConversation, query, AiSearchConversation.summarize(result))
    val visibility = ContentVisibilityFilter.load(state.baseState.prefs, state.baseState.activeUserProfileIdState.value, playlistId)
    // The result rows become the streams loaded for the answer's stream keys, filtered by the
    // profile's visibility.
    ui.globalSearchResults = ContentVisibilityFilter.filterStreamEntities(visibility, aiMissingStreams(items.map { it.streamKey }, state.catalogDao))
    // Looks only inside the filtered results, so a stream hidden for this profile does not open.
    fun open(type: ContentType, id: Int) {
        ui.globalSearchResults.firstOrNull { it.type == type.name && it.id == id }?.let { openSearchResult(state, playback, type, it) }
    }
    // Runs the proposed action, if any, through the openers above.
    dispatchAiDirectAction(response, ui.globalSearchAiMode, null, { open(ContentType.LIVE, it) }, { open(ContentType.RADIO, it) },
        { open(ContentType.VOD, it) }, { open(ContentType.SERIES, it) })
    // Null means success, so no message is shown.
    return null
}

/**
 * The candidate key is built from type and id. Missing fields are sent as empty strings.
 */
private fun StreamEntity.toAiCandidate(): AiSearchCandidateInfo = AiSearchCandidateInfo(
    key = AiSearchCandidates.streamKey(type, id), title = name, year = year.orEmpty(), genre = genre.orEmpty(),
    rating = rating.orEmpty(), synopsis = plot.orEmpty(),
)

/** Dictée par le reconnaisseur vocal d'Android : la première transcription devient la requête ; une commande de lecture est notée pour la lancer dès les résultats. */
private fun startVoiceSearch(context: Context, ui: AppRootUiState, onDirectPlay: (AppRootDirectPlayRequest) -> Unit) {
    // A new recognizer for each dictation. It is destroyed after results or an error.
    val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
    recognizer.setRecognitionListener(object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            // Only the first transcription is used, and a blank one is ignored without a toast.
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }?.let { heard ->
                appRootDirectPlayRequest(heard)?.let(onDirectPlay)
                ui.globalSearchQuery = heard
            }
            recognizer.destroy()
        }
        override fun onError(error: Int) {
            // Any recognizer error gives the same toast.
            ui.toast = "Recherche vocale indisponible."
            recognizer.destroy()
        }
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    })
    // Free-form dictation in French.
    recognizer.startListening(
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
    )
}

/** Ligne de résultat : fond bleu au focus. */
@Composable
private fun SearchResultRow(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Focus drives the blue background. onFocusChanged sits before focusable so it sees this row's
    // focus.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF3D7BFF) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) { Text(label, color = Color.White, fontSize = 15.sp, maxLines = 1) }
}
