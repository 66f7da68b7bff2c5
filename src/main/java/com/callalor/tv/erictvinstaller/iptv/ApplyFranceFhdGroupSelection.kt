/*
 * Runs the FHD sub-group creation off the main thread, turns its three counts into a French toast,
 * asks for an immediate profile backup when anything changed, then always dismisses.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyFranceFhdGroupSelection(
    uiState: AppRootUiState,
    scheduleProfileDataBackup: (immediate: Boolean) -> Unit,
    onDismiss: () -> Unit,
    createFranceFhdSubGroups: (candidates: List<FranceFhdSubGroupCandidate>, selectedNames: Set<String>) -> Triple<Int, Int, Int>,
    candidates: List<FranceFhdSubGroupCandidate>,
    selectedNames: MutableState<Set<String>>,
) {
    // The triple is read as (groups created or updated, channels added, groups removed), matching
    // the toast texts below.
    val (resultCount, channelCount, removedCount) = withContext(Dispatchers.IO) {
        createFranceFhdSubGroups(candidates, selectedNames.value)
    }
    // Branches are tried in order: result 2, channels 0, removed 1 falls to the fourth message.
    uiState.toast = when {
        resultCount <= 0 && removedCount <= 0 -> "Aucun groupe FHD sélectionné."
        resultCount <= 0 && removedCount > 0 -> "Groupes FHD supprimés : $removedCount."
        channelCount <= 0 && removedCount <= 0 -> "Groupes FHD déjà à jour."
        channelCount <= 0 && removedCount > 0 -> "Groupes FHD : $removedCount supprimé(s), à jour pour les autres."
        removedCount > 0 -> "Groupes FHD : $resultCount mis à jour (${channelCount} chaînes ajoutées), $removedCount supprimé(s)."
        else -> "Groupes FHD créés : $resultCount groupes, $channelCount chaînes ajoutées."
    }
    // The backup is skipped only when all three counts are zero or less.
    if (resultCount > 0 || channelCount > 0 || removedCount > 0) {
        scheduleProfileDataBackup(true)
    }
    onDismiss()
}
