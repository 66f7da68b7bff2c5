/*
 * Shows the France FHD sub-group candidates as a checklist dialog and applies the choice. The
 * starting selection is every candidate whose name matches, ignoring case, a TV favourite group
 * that already exists for the active profile, and each row toggles its own name in that selection.
 * "Valider" launches applyFranceFhdGroupSelection on the host scope, with createFranceFhdSubGroups
 * bound to the same prefs and profile. Its dismiss callback empties the candidates state, expands
 * the FHD groups entry and increments the TV favourites tick.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlinx.coroutines.launch

/**
 * The France FHD sub-groups to keep: one row per candidate (its channel count), checked when its
 * group exists; "Valider" keeps the checked ones as TV groups and deletes the others' groups.
 */
@Composable
internal fun FranceFhdGroupsDialog(state: AppRootRenderLayerHostState, candidates: List<FranceFhdSubGroupCandidate>) {
    val prefs = state.baseState.prefs
    val profileId = state.baseState.activeUserProfileIdState.value
    val catalog = state.catalogUiState
    // Computed once per candidate list: the profile's group names in lower case, so "TNT FHD" and
    // "tnt fhd" count as the same group.
    val existing = remember(candidates) { TvFavoriteGroupsStore.getGroupNames(prefs, profileId).map { it.lowercase() }.toSet() }
    // Keyed on candidates, so a new candidate list resets the checks to the groups that exist at
    // that moment.
    val selectedNames = remember(candidates) { mutableStateOf(candidates.map { it.name }.filter { it.lowercase() in existing }.toSet()) }
    val firstRequester = remember { FocusRequester() }
    // Emptying the candidates state is the only close path here; both dismissal and the
    // post-validation callback go through it.
    val close = { catalog.franceFhdGroupCandidatesDialogState.value = emptyList() }
    LaunchedEffect(candidates) { requestFranceFhdFirstFocus(firstRequester) }
    NetflixDialog(title = "Groupes FHD", onDismiss = close) {
        candidates.forEachIndexed { index, candidate ->
            val checked = candidate.name in selectedNames.value
            FocusListItem(
                text = (if (checked) "☑ " else "☐ ") + candidate.name,
                selected = checked,
                supportingText = "${candidate.streamIds.size} chaînes",
                modifier = if (index == 0) Modifier.focusRequester(firstRequester) else Modifier,
                onClick = { selectedNames.value = if (checked) selectedNames.value - candidate.name else selectedNames.value + candidate.name },
            )
        }
        // The selection is read only when the button runs, so every toggle made before the click
        // is applied.
        NetflixDialogButton("Valider") {
            state.scope.launch {
                applyFranceFhdGroupSelection(
                    state.baseState.uiState, state.scheduleProfileDataBackup,
                    onDismiss = {
                        close()
                        catalog.liveFhdGroupsExpandedState.value = true
                        catalog.favTvTickState.value++
                    },
                    createFranceFhdSubGroups = { c, names -> createFranceFhdSubGroups(prefs, profileId, c, names) },
                    candidates = candidates,
                    selectedNames = selectedNames,
                )
            }
        }
    }
}
