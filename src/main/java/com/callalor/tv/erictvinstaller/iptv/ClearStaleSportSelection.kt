/*
 * Clears the selected sport key in a Compose state when it no longer matches a current chip.
 * `comp:` keys are checked against competition keys, and `sport:` keys against sport names.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

/**
 * Retire une sélection de sport si elle ne correspond plus à un chip valide (`comp:` / `sport:` actuels).
 */
internal suspend fun clearStaleSportSelection(
    sportChips: Pair<List<TvSportsFrSnapshotStore.FeaturedCompetition>, List<String>>?,
    selectedSportKey: MutableState<String?>,
) {
    val key = readSelectedSportKey(selectedSportKey) ?: return
    // A key with any other prefix is left unchanged.
    when {
        key.startsWith("comp:") -> {
            // A null chip pair counts as no match, so the key is cleared. For example, "comp:x"
            // survives only if some competition has key "x".
            val valid = sportChips?.first?.any { "comp:${it.key}" == key } == true
            if (!valid) writeSelectedSportKey(selectedSportKey, null)
        }
        key.startsWith("sport:") -> {
            val valid = sportChips?.second?.any { "sport:$it" == key } == true
            if (!valid) writeSelectedSportKey(selectedSportKey, null)
        }
    }
}

private fun readSelectedSportKey(selectedSportKey: MutableState<String?>): String? = selectedSportKey.value

private fun writeSelectedSportKey(selectedSportKey: MutableState<String?>, key: String?) {
    selectedSportKey.value = key
}
