/*
 * Draws the radio section: an optional background image, a now-playing bar, the Xtream error line
 * and the radio list host, with a background picker dialog and a favourite-groups panel on top.
 * All data comes from the root state holders in [AppRootRenderLayerHostState], and the host's
 * callbacks write straight back into them. A keyed effect first consumes any pending
 * category/stream restore, once the radio categories are shown and loading has ended. Keys are
 * previewed on the outer box, so channel and media keys zap before the focused list sees them. The
 * background choice is read from SharedPreferences as a "res:<drawable name>" string and resolved
 * to a drawable id by name, and the picker builds its themes by probing bg_* drawable names.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

/**
 * La section radio telle que le routeur la montre : le fond choisi, la barre de la station en
 * écoute (précédente, pause/reprise, suivante, arrêt, fond) au-dessus d'[AppRootRadioSectionHost],
 * alimenté par les états et actions de la racine. Chaîne +/- et piste suivante/précédente zappent.
 */
@Composable
internal fun AppRootRadioSectionRoute(state: AppRootRenderLayerHostState, section: Section) {
    val base = state.baseState
    val catalog = state.catalogUiState
    val playback = state.playbackDetailsState
    val runtime = state.runtimeState
    val nav = state.navigationState
    val playbackState = playback.playbackState
    // Read from preferences only once, since remember has no key. After that, only the picker's
    // onChoiceChanged at the dialog below updates it, which redraws the background at once.
    var bgChoice by remember { mutableStateOf(base.prefs.getString(RADIO_BG_CHOICE_KEY, null)) }
    // The last radio category and station the section restores (appRootRadioSectionRestore), once its categories are shown.
    val radioCategories = catalog.categoriesState.value.takeIf { it.firstOrNull()?.type == ContentType.RADIO }
    // Restarts whenever the category list or the loading flag changes. While another content
    // type's categories sit in categoriesState (first entry not RADIO), or the list is empty,
    // radioCategories is null and nothing is restored.
    LaunchedEffect(radioCategories, catalog.loadingState.value) {
        val cats = radioCategories ?: return@LaunchedEffect
        if (catalog.loadingState.value) return@LaunchedEffect
        // An empty id means no restore is pending. This is also the value written back just below,
        // so a restore is only consumed once.
        val pendingCategory = runtime.pendingRestoreRadioCategoryIdState.value.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect
        val pendingStream = runtime.pendingRestoreRadioStreamIdState.value
        // The pending ids are cleared ("" and 0) before the load is launched. When the load
        // restarts this effect, the restart then finds nothing pending and does not repeat the
        // category switch.
        runtime.pendingRestoreRadioCategoryIdState.value = ""
        runtime.pendingRestoreRadioStreamIdState.value = 0
        // In the root scope: the list it loads restarts this effect.
        state.scope.launch {
            // Categories are matched on the string form of their id against the stored string,
            // e.g. category id 12 matches "12". No match gives -1 and skips the load.
            val index = cats.indexOfFirst { it.id.toString() == pendingCategory }
            // Loads only when the category exists, is not already selected and is not locked for
            // the UI. With a locked category the list stays as it is, and the stream focus below
            // is only applied if the stream is in that list.
            if (index >= 0 && index != catalog.selectedCatIndexState.value && !state.categoryActions.isCategoryLockedForUi(ContentType.RADIO, cats[index])) {
                state.loadStreamsFor(ContentType.RADIO, index, MediaPosterSortMode.ORIGIN)
            }
            // The stream is looked up in streamsState as it stands after the load call. A stream
            // id that is not there (or the cleared 0) leaves the focus untouched.
            val focus = catalog.streamsState.value.indexOfFirst { it.id == pendingStream }
            if (focus >= 0) {
                // The index alone would not change when the same row is restored twice, so the
                // token is incremented to mark each restore as a new request.
                playbackState.radioFocusIndex = focus
                playbackState.radioFocusRestoreToken++
            }
        }
    }
    // Only KeyDown is handled. The zap result becomes the "consumed" flag, so when nothing plays,
    // the station is not in the list, or the end of the list is reached, the key falls through to
    // the children.
    Box(
        modifier = Modifier.fillMaxSize().onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (event.key) {
                // Channel up and media next move one station down the list (+1), and channel down
                // and media previous move one station up (-1).
                Key.ChannelUp, Key.MediaNext -> state.radioZapActions.zapRadioByOffset(1)
                Key.ChannelDown, Key.MediaPrevious -> state.radioZapActions.zapRadioByOffset(-1)
                else -> false
            }
        }
    ) {
        // Drawn first in the Box, so it sits under the column at 35% opacity. A null or unknown
        // choice draws no image.
        radioBackgroundResId(state.context, bgChoice)?.let { resId ->
            Image(painterResource(resId), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.35f)
        }
        Column(modifier = Modifier.fillMaxSize()) {
            // The bar sits above the list and receives the same radioNowPlaying value that is also
            // passed to the host below.
            RadioNowPlayingBar(state, runtime.radioNowPlayingState.value, playbackState)
            // Shown only while an Xtream error message is set, in light red between the bar and
            // the list.
            catalog.xtreamErrorState.value?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
            // Every setter passed here writes directly into the root states, so the host holds no
            // catalogue state of its own. A null loading progress is shown as 0f, and radio is
            // enabled only in XTREAM_API source mode. The playlist label is the active playlist's
            // name, or empty when no playlist matches. A stream is played by building its live URL
            // through the ready API and starting the background radio session.
            AppRootRadioSectionHost(
                context = state.context,
                preferences = base.prefs,
                activeUserProfileId = base.activeUserProfileIdState.value,
                activePlaylistId = base.activePlaylistIdState.value,
                serverState = base.serverState,
                uiState = base.uiState,
                playbackState = playbackState,
                scope = state.scope,
                categories = catalog.categoriesState.value,
                streams = catalog.streamsState.value,
                selectedCatIndex = catalog.selectedCatIndexState.value,
                subscriptionChangeInFlight = catalog.subscriptionChangeInFlightState.value,
                syncOverlay = catalog.syncOverlayState.value,
                loading = catalog.loadingState.value,
                radioFavoriteGroupsExpanded = catalog.radioFavoriteGroupsExpandedState.value,
                focusKey = null,
                progress = catalog.loadingProgressState.value ?: 0f,
                groupFocusRequester = base.groupFocusRequester,
                streamFocusRequester = base.listFocusRequester,
                playingItem = playback.playingState.value,
                radioNowPlaying = runtime.radioNowPlayingState.value,
                paneDepth = nav.paneDepthState.value,
                focusIndex = playbackState.radioFocusIndex,
                playlistLabel = base.playlistsState.value.firstOrNull { it.id == base.activePlaylistIdState.value }?.name.orEmpty(),
                radioEnabled = base.uiState.sourceMode == SourceMode.XTREAM_API,
                radioIndex = playbackState.radioFocusIndex,
                section = section,
                buildApiOrNull = { state.xtreamConnection.readyXtreamApiOrNull("radio_list") },
                loadXtream = state.loadXtream,
                showXtreamFromCache = { type, id -> state.showXtreamFromCache(type, id ?: -1) },
                loadStreamsFor = { type, index -> state.loadStreamsFor(type, index, MediaPosterSortMode.ORIGIN) },
                parentalTargetOf = { type, category -> category?.let { state.categoryActions.categoryParentalTarget(type, it) } },
                parentalTargetForOpen = { type, category ->
                    state.categoryActions.categoryParentalTarget(type, category)?.also { runtime.parentalTargetDialogState.value = it }
                },
                setSavedCategory = { _, _ -> },
                isCategoryLockedForUi = state.categoryActions::isCategoryLockedForUi,
                currentPlaylistId = { base.activePlaylistIdState.value },
                resolveCategoryId = { _, id -> id },
                buildApi = { state.xtreamConnection.readyXtreamApiOrNull(it) },
                playStream = { stream, api ->
                    state.radioPlaybackActions.startRadioBackground(
                        RadioNowPlaying(stream.id, stream.name, api.buildLiveUrl(stream.id, stream.containerExtension), stream.icon, stream.epgChannelId, stream.categoryId)
                    )
                },
                playRequest = { id, name, url, logo, epg, categoryId ->
                    AppRootRadioPlaybackActions.invokeRadioPlaybackAction(state.radioPlaybackActions, id, name, url, logo, epg.orEmpty(), categoryId) {}
                },
                onSectionChanged = { state.go(it, true) },
                onBack = { nav.paneDepthState.value = 0 },
                setLoading = { catalog.loadingState.value = it },
                setRadioFavoriteGroupsExpanded = { catalog.radioFavoriteGroupsExpandedState.value = it },
                setPendingRestoreRadioCategoryId = { runtime.pendingRestoreRadioCategoryIdState.value = it.orEmpty() },
                setPendingRestoreRadioStreamId = { runtime.pendingRestoreRadioStreamIdState.value = it ?: 0 },
                setSelectedCatIndex = { catalog.selectedCatIndexState.value = it },
                setStreams = { catalog.streamsState.value = it },
                setPaneDepth = { nav.paneDepthState.value = it },
                setSection = { nav.sectionState.value = it },
                setFocusIndex = { playbackState.radioFocusIndex = it },
                manageStream = { catalog.radioStreamManageDialogState.value = it },
                manageCategory = { catalog.categoryManageDialogState.value = it },
            )
        }
        // The picker stays up while the flag is set. Dismissing it clears the flag, and each
        // choice it reports replaces bgChoice.
        if (playbackState.showRadioBackgroundPicker) {
            RadioBackgroundPickerDialog(state.context, base.prefs, bgChoice, onChoiceChanged = { bgChoice = it }) {
                playbackState.showRadioBackgroundPicker = false
            }
        }
        // A non-null stream-manage request opens the favourite-groups panel for that stream, and
        // closing the panel sets the request back to null.
        catalog.radioStreamManageDialogState.value?.let { request ->
            RadioFavoriteGroupsPanel(state, request) { catalog.radioStreamManageDialogState.value = null }
        }
    }
}

/**
 * Preference key whose value has the form "res:<drawable name>", as read by radioBackgroundResId.
 */
private const val RADIO_BG_CHOICE_KEY = "radio_bg_image_choice"

/** The drawable of a stored "res:<entry>" choice, or null when none is stored or it is unknown. */
private fun radioBackgroundResId(context: Context, choice: String?): Int? {
    // Anything without the "res:" prefix gives null. For example, "res:bg_spring_03" becomes the
    // entry "bg_spring_03".
    val entry = choice?.removePrefix("res:")?.takeIf { choice.startsWith("res:") } ?: return null
    // getIdentifier returns 0 for a name with no drawable, and that is mapped to null, so a stored
    // name that no longer resolves draws no background.
    return context.resources.getIdentifier(entry, "drawable", context.packageName).takeIf { it != 0 }
}

/** The bg_* drawables of each theme: the four season images, then each theme's numbered ones. */
private fun radioBackgroundThemes(context: Context): List<Pair<RadioBackgroundTheme, List<Int>>> {
    // Looks up a drawable by name in this package, giving 0 when there is none.
    fun id(name: String) = context.resources.getIdentifier(name, "drawable", context.packageName)
    // Probes prefix_01, prefix_02, … and stops at the first missing name. For example, with
    // bg_winter_01 to bg_winter_03 present and bg_winter_04 absent, the theme gets three ids, and
    // a gap ends the scan.
    fun numbered(prefix: String) = generateSequence(1) { it + 1 }.map { id("%s_%02d".format(prefix, it)) }.takeWhile { it != 0 }.toList()
    // SEASONS keeps whichever of the four unnumbered season drawables exist. Any theme left with
    // no image is dropped from the result.
    return listOf(
        RadioBackgroundTheme.SEASONS to listOf("bg_spring", "bg_summer", "bg_autumn", "bg_winter").map(::id).filter { it != 0 },
        RadioBackgroundTheme.SPRING to numbered("bg_spring"),
        RadioBackgroundTheme.SUMMER to numbered("bg_summer"),
        RadioBackgroundTheme.AUTUMN to numbered("bg_autumn"),
        RadioBackgroundTheme.WINTER to numbered("bg_winter"),
        RadioBackgroundTheme.ANIMALS to numbered("bg_animals"),
    ).filter { it.second.isNotEmpty() }
}

/** The picker over the bg_* drawables: one [RadioBgThemeRow] per theme; a tile saves its image. */
@Composable
private fun RadioBackgroundPickerDialog(context: Context, prefs: SharedPreferences, choice: String?, onChoiceChanged: (String) -> Unit, onDismiss: () -> Unit) {
    // The drawable scan runs once while the dialog stays composed.
    val themes = remember { radioBackgroundThemes(context) }
    // Preview state and first-tile focus requester shared by every theme row.
    val preview = remember { mutableStateOf<Int?>(null) }
    val firstTile = remember { FocusRequester() }
    // Rebuilt when the choice changes, so the rows mark the new selection. The first image of the
    // first theme (or null when there are no themes) is handed over alongside the choice.
    val row = remember(themes, choice) {
        RadioBgThemeRow(themes, context, choice, themes.firstOrNull()?.second?.firstOrNull(), preview, prefs, onChoiceChanged, onDismiss, firstTile)
    }
    // Back or an outside tap calls onDismiss, which hides the picker.
    Dialog(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.background(Color(0xFF101828), RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Fond d'écran radio", color = Color.White, fontSize = 18.sp)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // One lazy item per theme, each handing its item scope and index to the row
                // builder.
                items(themes.size) { index -> row(this, index) }
            }
        }
    }
}

/** Tuile d'image du choix de fond : cadre blanc si choisie, bleu au focus. */
@Composable
internal fun RadioBgPickerTile(resId: Int, selected: Boolean, focusRequester: FocusRequester?, onFocus: () -> Unit, onClick: () -> Unit) {
    // Focus is tracked locally because it drives the border colour.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .size(width = 128.dp, height = 72.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
            .border(2.dp, if (focused) Color(0xFF3D7BFF) else if (selected) Color.White else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .focusable()
    ) {
        // The image is cropped to fill the 128×72 dp tile.
        Image(painterResource(resId), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/** The station on the radio session and its state, with its actions. */
@Composable
private fun RadioNowPlayingBar(state: AppRootRenderLayerHostState, radio: RadioNowPlaying?, playbackState: AppRootPlaybackUiState) {
    // With no station, a weighted empty box takes the text's place, so the "Fond" button stays at
    // the right end either way.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (radio != null) {
            // The branches are checked in order. With no media loaded the status is "En pause"
            // even if an error is set. An error then shows its label or a default, READY shows "En
            // écoute", and any other state shows "Connexion…".
            val status = when {
                !playbackState.radioBackgroundHasMedia -> "En pause"
                playbackState.radioPlaybackVisualState == RadioPlaybackVisualState.ERROR -> playbackState.radioPlaybackErrorLabel ?: "Lecture impossible"
                playbackState.radioPlaybackVisualState == RadioPlaybackVisualState.READY -> "En écoute"
                else -> "Connexion…"
            }
            // The weight lets the text take the free width before the buttons.
            Text("$status : ${radio.name}", color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
            RadioBarButton("Précédente") { state.radioZapActions.zapRadioByOffset(-1) }
            // The label follows radioBackgroundHasMedia: "Pause" while media is loaded,
            // "Reprendre" otherwise. Both cases call the same toggle.
            RadioBarButton(if (playbackState.radioBackgroundHasMedia) "Pause" else "Reprendre") { state.radioPlaybackActions.toggleRadioBackgroundPlayback(null) }
            RadioBarButton("Suivante") { state.radioZapActions.zapRadioByOffset(1) }
            // Stops the background radio session; radioNowPlaying is passed to this bar from
            // runtime.radioNowPlayingState.
            RadioBarButton("Arrêter") { state.radioPlaybackActions.stopRadioBackground() }
        } else {
            Box(modifier = Modifier.weight(1f))
        }
        // Always shown, even with no station, and it only raises the picker flag read by the
        // route.
        RadioBarButton("Fond") { playbackState.showRadioBackgroundPicker = true }
    }
}

/**
 * Bar button whose background turns blue while it holds focus and is dark otherwise.
 */
@Composable
private fun RadioBarButton(label: String, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // The focus listener comes before the background, so the colour tracks the focusable set
    // further down the chain.
    Box(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF3D7BFF) else Color(0xFF243056), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) { Text(label, color = Color.White, fontSize = 14.sp) }
}
