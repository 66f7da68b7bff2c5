package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * « Ajouter » / « Retirer » d'une ligne de groupe TV : met la chaîne dans [groupName] ou l'en retire
 * ([confirmTvGroupMembership]), relit ses groupes, son état de favori direct et les groupes du profil,
 * puis reconstruit la liste des catégories TV, recharge la catégorie spéciale affichée et sauvegarde.
 */
internal fun setTvGroupMembership(
    coroutineScope: CoroutineScope,
    streamGroups: MutableState<List<String>>,
    isSimpleFavorite: MutableState<Boolean>,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    scheduleProfileDataBackup: (Boolean) -> Unit,
    stream: XtreamStream,
    toggleTvFavoriteGroupMembership: (String, Int) -> Boolean,
    groups: MutableState<List<String>>,
    onFavTvTickChanged: () -> Unit,
    rebuildLiveCategories: (String) -> Unit,
    refreshCurrentLiveSpecialCategoryIfNeeded: () -> Unit,
    groupName: String,
    nextMember: Boolean,
) {
    confirmTvGroupMembership(prefs, activeUserProfileId, stream, nextMember, toggleTvFavoriteGroupMembership, groupName)
    streamGroups.value = TvFavoriteGroupsStore.getGroupsForStream(prefs, activeUserProfileId, stream.id)
    isSimpleFavorite.value = stream.id in TvRadioFavoritesStore.getIds(prefs, activeUserProfileId, ContentType.LIVE)
    groups.value = TvFavoriteGroupsStore.getGroupNames(prefs, activeUserProfileId)
    onFavTvTickChanged()
    coroutineScope.launch {
        rebuildLiveCategories(activeUserProfileId)
        refreshCurrentLiveSpecialCategoryIfNeeded()
    }
    scheduleProfileDataBackup(false)
}

/**
 * Même bascule pour un groupe radio ([RadioUiStore]) ; la liste des catégories radio est refaite avec
 * ses catégories spéciales (un premier groupe fait apparaître « Favoris »), la catégorie choisie
 * gardée, puis la catégorie spéciale affichée est rechargée.
 */
internal fun CoroutineScope.setRadioGroupMembership(
    streamGroups: MutableState<List<String>>,
    isSimpleFavorite: MutableState<Boolean>,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    scheduleProfileDataBackup: (Boolean) -> Unit,
    stream: XtreamStream,
    toggleRadioFavoriteGroupMembership: (String, Int) -> Boolean,
    groups: MutableState<List<String>>,
    onFavRadioTickIncrement: () -> Unit,
    categories: List<XtreamCategory>,
    selectedCatIndex: Int,
    applyCategoryOrder: (ContentType, List<XtreamCategory>) -> List<XtreamCategory>,
    buildRadioSpecialCategories: (String, Boolean) -> List<XtreamCategory>,
    radioFavoriteGroupsExpanded: Boolean,
    onCategoriesChange: (List<XtreamCategory>) -> Unit,
    onSelectedCatIndexChange: (Int) -> Unit,
    refreshCurrentRadioSpecialCategoryIfNeeded: suspend () -> Unit,
    showXtreamFromCache: suspend (ContentType, Int) -> XtreamCategory?,
    groupName: String,
    nextMember: Boolean,
) {
    if (RadioUiStore.isInGroup(prefs, activeUserProfileId, groupName, stream.id) != nextMember) {
        toggleRadioFavoriteGroupMembership(groupName, stream.id)
    }
    val names = RadioUiStore.getGroupNames(prefs, activeUserProfileId)
    streamGroups.value = names.filter { RadioUiStore.isInGroup(prefs, activeUserProfileId, it, stream.id) }
    isSimpleFavorite.value = stream.id in TvRadioFavoritesStore.getIds(prefs, activeUserProfileId, ContentType.RADIO)
    groups.value = names
    onFavRadioTickIncrement()
    val selectedId = categories.getOrNull(selectedCatIndex)?.id
    val provider = categories.filter { it.type == ContentType.RADIO && it.id >= 0 }
    val rebuilt = applyCategoryOrder(ContentType.RADIO, buildRadioSpecialCategories(activeUserProfileId, radioFavoriteGroupsExpanded) + provider)
    onCategoriesChange(rebuilt)
    val newIndex = rebuilt.indexOfFirst { it.id == selectedId }
    onSelectedCatIndexChange(newIndex.coerceAtLeast(0))
    launch {
        if (newIndex < 0) showXtreamFromCache(ContentType.RADIO, 0)
        refreshCurrentRadioSpecialCategoryIfNeeded()
    }
    scheduleProfileDataBackup(false)
}
