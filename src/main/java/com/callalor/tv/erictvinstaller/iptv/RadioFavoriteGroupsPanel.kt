/*
 * Shows a modal panel over a dimmed backdrop that lists the active profile's radio groups for one
 * station. The group names, the station's memberships and its simple-favourite flag are read from
 * prefs and remembered under favRadioTickState. Bumping that tick, which RadioGroupItemContent can
 * do through the callback it receives, reads all three again. Row drawing and toggling go to
 * RadioGroupItemContent, and new groups go through createStreamFavoriteGroupFromDialog.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Groupes radio d'une station (OK long sur la station) : une ligne par groupe du profil
 * ([RadioGroupItemContent], « Ajouter » / « Retirer »), un nouveau groupe qui la reçoit aussitôt.
 * Retour ferme le panneau.
 */
@Composable
internal fun RadioFavoriteGroupsPanel(state: AppRootRenderLayerHostState, request: StreamManageRequest, onClose: () -> Unit) {
    val stream = request.stream
    val prefs = state.baseState.prefs
    val profileId = state.baseState.activeUserProfileIdState.value
    val catalog = state.catalogUiState
    val tick = catalog.favRadioTickState.value
    // Keyed on the tick, so a new tick value drops this holder and reads prefs again. Between
    // ticks, RadioGroupItemContent can write the holder directly.
    val groups = remember(tick) { mutableStateOf(RadioUiStore.getGroupNames(prefs, profileId)) }
    // Keeps the names whose group contains the station; for groups A, B and C with the station
    // only in B, this is [B].
    val streamGroups = remember(tick) { mutableStateOf(groups.value.filter { RadioUiStore.isInGroup(prefs, profileId, it, stream.id) }) }
    // Membership in the plain radio favourites list, kept apart from the named groups.
    val simpleFavorite = remember(tick) { mutableStateOf(stream.id in TvRadioFavoritesStore.getIds(prefs, profileId, ContentType.RADIO)) }
    // Not keyed on the tick, so typed text survives a reload of the groups.
    val newName = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Attached with onKeyEvent on the panel column, so it gets the keys that the focused children
    // leave unconsumed.
    val back = remember(onClose) { DialogBackKeyHandler(true, onClose) }
    val expanded = catalog.radioFavoriteGroupsExpandedState.value
    // The membership list is copied into a HashSet for lookups, while the live holders are passed
    // as well so rows can update them.
    val rowContent = RadioGroupItemContent(
        groups.value, HashSet(streamGroups.value), streamGroups, simpleFavorite, scope, prefs, profileId, stream,
        state.favoriteGroupActions::toggleRadioFavoriteGroupMembership, groups, { catalog.favRadioTickState.value++ },
        catalog.categoriesState.value, catalog.selectedCatIndexState.value, state.categoryActions::applyCategoryOrder,
        { profile, open -> appRootBuildRadioSpecialCategories(prefs, profile, state.baseState.activePlaylistIdState.value, open, -24) },
        expanded, { catalog.categoriesState.value = it }, { catalog.selectedCatIndexState.value = it },
        {
            val index = catalog.selectedCatIndexState.value
            // Streams are reloaded in ORIGIN order only when the selected category has a negative
            // id. A missing category yields 0, so index 7 in a list of 3, or an id of 12, skips
            // the reload.
            if ((catalog.categoriesState.value.getOrNull(index)?.id ?: 0) < 0) state.loadStreamsFor(ContentType.RADIO, index, MediaPosterSortMode.ORIGIN)
        },
        state.showXtreamFromCache, state.scheduleProfileDataBackup,
    )
    // The translucent black fill dims the screen behind the centred panel.
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.width(420.dp).background(Color(0xFF141C2E), RoundedCornerShape(14.dp)).padding(16.dp).onKeyEvent { back(it) },
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(stream.name, color = Color.White, fontSize = 18.sp)
            // The height is capped at 240dp so a long group list scrolls inside while the field
            // and buttons stay in view.
            LazyColumn(modifier = Modifier.heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // One row per group name, each drawn by rowContent for its index.
                items(groups.value.size) { index -> with(rowContent) { invoke(index) } }
            }
            TextField(
                value = newName.value,
                onValueChange = { newName.value = it },
                label = { Text("Nouveau groupe") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Blank names are ignored, and the field is cleared only when the creation call runs
            // its callback.
            FocusListItem(text = "Créer le groupe", selected = false, onClick = {
                if (newName.value.isNotBlank()) {
                    state.createStreamFavoriteGroupFromDialog(ContentType.RADIO, stream, newName.value) { newName.value = "" }
                }
            })
            // Closes the panel through the same onClose that the Back handler uses.
            FocusListItem(text = "Fermer", selected = false, onClick = onClose)
        }
    }
}
