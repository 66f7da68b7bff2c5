package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/**
 * Groupes FHD de la catégorie « France FHD » du fournisseur : ses chaînes réparties en
 * sous-groupes proposés (les chaînes TNT, puis chaque famille de chaînes au même premier mot),
 * gardés comme groupes de favoris TV dont le nom porte « FHD » (entrée « Groupes FHD » de la barre).
 */

private val FRANCE_TAGS = setOf("fr", "fra", "france")
private val QUALITY_WORDS = setOf("fhd", "hd", "uhd", "4k", "sd", "hevc", "h265")

/** A provider live category of French FHD channels: "FR", "FRA" or "France" and "FHD" in its name. */
internal fun isFranceFhdTvCategory(category: XtreamCategory): Boolean {
    if (category.type != ContentType.LIVE || category.id <= 0) return false
    val words = normalizeGuideKey(category.name).split(' ')
    return "fhd" in words && words.any { it in FRANCE_TAGS }
}

/** A channel name without its country tag ("FR:", "|FR|") and quality words: « FR: beIN SPORTS 1 FHD » → « bein sports 1 ». */
internal fun franceFhdComparableName(name: String): String {
    val words = normalizeGuideKey(name).split(' ').filter { it.isNotBlank() }
    val untagged = if (words.size > 1 && (words.first() == "fr" || words.first() == "fra")) words.drop(1) else words
    return untagged.filterNot { it in QUALITY_WORDS }.joinToString(" ")
}

/** The channel's first word as written (« FR: beIN SPORTS 1 FHD » → « beIN »), the family name of its sub-group. */
private fun franceFhdFamilyLabel(name: String): String {
    val words = name.split(Regex("[\\s|:]+")).filter { normalizeGuideKey(it).isNotBlank() }
    val untagged = if (words.size > 1 && normalizeGuideKey(words.first()) in setOf("fr", "fra")) words.drop(1) else words
    return untagged.firstOrNull().orEmpty()
}

/**
 * Sub-groups of the France FHD channels: "TNT FHD" (the free channels, in TNT order), then one
 * "<Famille> FHD" per first word shared by at least two other channels, in the streams' order.
 */
internal fun detectFranceFhdSubGroups(streams: List<XtreamStream>): List<FranceFhdSubGroupCandidate> {
    val tnt = streams.filter { tonightTntNumber(FranceFhdComparableNameMapper(it.name)) != null }
        .sortedBy { tonightTntNumber(FranceFhdComparableNameMapper(it.name)) }
    val families = streams.filterNot { it in tnt }
        .groupBy { FranceFhdComparableNameMapper(it.name).substringBefore(' ') }
        .filter { (family, members) -> family.isNotBlank() && members.size >= 2 }
    return buildList {
        if (tnt.isNotEmpty()) add(FranceFhdSubGroupCandidate("TNT FHD", tnt.map { it.id }))
        families.values.forEach { members ->
            add(FranceFhdSubGroupCandidate("${franceFhdFamilyLabel(members.first().name)} FHD", members.map { it.id }))
        }
    }
}

/**
 * Keeps the chosen sub-groups as TV favourite groups (created, missing channels added) and deletes
 * the groups of the candidates not chosen. Returns (groups kept, channels added, groups deleted).
 */
internal fun createFranceFhdSubGroups(
    prefs: SharedPreferences,
    profileId: String,
    candidates: List<FranceFhdSubGroupCandidate>,
    selectedNames: Set<String>,
): Triple<Int, Int, Int> {
    var groups = 0
    var added = 0
    var removed = 0
    candidates.forEach { candidate ->
        if (candidate.name in selectedNames) {
            groups++
            added += addMissingFhdMembers(prefs, profileId, candidate)
        } else if (TvFavoriteGroupsStore.deleteGroup(prefs, profileId, candidate.name)) {
            removed++
        }
    }
    return Triple(groups, added, removed)
}

/** Adds to the existing FHD groups of [candidates] the channels they lack; returns how many were added. */
internal fun refreshExistingFranceFhdSubGroups(
    prefs: SharedPreferences,
    profileId: String,
    candidates: List<FranceFhdSubGroupCandidate>,
): Int {
    val existing = TvFavoriteGroupsStore.getGroupNames(prefs, profileId).filter(RefreshExistingFranceFhdChangedCountFilter)
    return candidates.filter { c -> existing.any { it.equals(c.name, ignoreCase = true) } }
        .sumOf { addMissingFhdMembers(prefs, profileId, it) }
}

private fun addMissingFhdMembers(prefs: SharedPreferences, profileId: String, candidate: FranceFhdSubGroupCandidate): Int {
    val group = TvFavoriteGroupsStore.createGroup(prefs, profileId, candidate.name) ?: return 0
    val members = TvFavoriteGroupsStore.getIdsForGroup(prefs, profileId, group).toSet()
    return candidate.streamIds.filterNot { it in members }.count { TvFavoriteGroupsStore.toggleMembership(prefs, profileId, group, it) }
}

/**
 * What `openFranceFhdGroupsDialog` does: the sub-groups of the France FHD category (the loaded
 * live categories, else the cached ones) go to the candidates dialog; none found is said in a toast.
 */
internal suspend fun appRootOpenFranceFhdGroupsDialog(
    catalog: AppRootCatalogUiStateBundle,
    uiState: AppRootUiState,
    readCachedCategoriesOnly: suspend (ContentType) -> List<XtreamCategory>,
    readCachedStreamsOnly: suspend (ContentType, Int) -> List<XtreamStream>,
) {
    catalog.franceFhdGroupsLoadingState.value = true
    try {
        val category = catalog.liveBaseCategoriesState.value.ifEmpty { readCachedCategoriesOnly(ContentType.LIVE) }
            .firstOrNull(::isFranceFhdTvCategory)
        val candidates = category?.let { franceFhdCandidates(::detectFranceFhdSubGroups, readCachedStreamsOnly(ContentType.LIVE, it.id)) }.orEmpty()
        if (candidates.isEmpty()) uiState.toast = "Aucun groupe FHD à proposer."
        else catalog.franceFhdGroupCandidatesDialogState.value = candidates
    } finally {
        catalog.franceFhdGroupsLoadingState.value = false
    }
}
