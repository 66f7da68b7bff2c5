/*
 * Decides whether the France FHD sub-groups need rebuilding. It finds the FHD live category, reads
 * its cached streams and detects sub-group candidates, then asks the refresh callback how many
 * existing groups it changed.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/**
 * Détecte si une reconstruction des sous-groupes FHD est requise.
 */
internal suspend fun appRootNeedsFhdRebuild(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    liveBaseCategories: List<XtreamCategory>,
    readCachedCategoriesOnly: suspend (ContentType) -> List<XtreamCategory>,
    readCachedStreamsOnly: suspend (ContentType, Int) -> List<XtreamStream>,
    detectFranceFhdSubGroups: (List<XtreamStream>) -> List<FranceFhdSubGroupCandidate>,
    refreshExistingFranceFhdSubGroups: (List<XtreamStream>, List<FranceFhdSubGroupCandidate>) -> Int,
): Boolean {
    // Without TV favourite groups for this profile there is nothing to rebuild.
    if (TvFavoriteGroupsStore.getGroupNames(prefs, activeUserProfileId).isEmpty()) return false
    // Falls back to the cached live categories when none are loaded.
    val cats = liveBaseCategories.ifEmpty { readCachedCategoriesOnly(ContentType.LIVE) }
    val fhd = cats.firstOrNull(::isFranceFhdTvCategory) ?: return false
    val streams = readCachedStreamsOnly(ContentType.LIVE, fhd.id)
    val groups = detectFranceFhdSubGroups(streams)
    return refreshExistingFranceFhdSubGroups(streams, groups) > 0
}
