/*
 * Holds the catalog screen's observable Compose state in one object that only carries constructor
 * properties and has no behavior of its own. Each property is a MutableState or SnapshotStateMap
 * reference, so a write made through this bundle is seen by every other holder of the same
 * reference, and Compose recomposes whatever read the value.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Every property is a val, so callers can change the value inside a holder but can never swap the
 * holder itself, which keeps all readers pointed at the same state. Many holders are nullable, for
 * example the dialog and request states, the loading label and progress, and the two overlay pairs
 * of a String and a Float, so readers must handle null. xtreamStreamsByCat is a snapshot map from
 * Int keys to stream lists, so a key that has no entry returns null when read.
 */
internal class AppRootCatalogUiStateBundle(
    val favTvTickState: MutableState<Int>,
    val favRadioTickState: MutableState<Int>,
    val epgLoadingState: MutableState<Boolean>,
    val epgErrorState: MutableState<String?>,
    val xtreamStreamsByCat: SnapshotStateMap<Int, List<XtreamStream>>,
    val xtreamErrorState: MutableState<String?>,
    val categoriesState: MutableState<List<XtreamCategory>>,
    val liveBaseCategoriesState: MutableState<List<XtreamCategory>>,
    val liveHasNew7DaysState: MutableState<Boolean>,
    val streamsState: MutableState<List<XtreamStream>>,
    val tvStreamManageDialogState: MutableState<StreamManageRequest?>,
    val showTvFavoriteGroupsDialogForState: MutableState<XtreamStream?>,
    val tvFavoritePendingCreateForState: MutableState<XtreamStream?>,
    val franceFhdGroupCandidatesDialogState: MutableState<List<FranceFhdSubGroupCandidate>>,
    val franceFhdGroupsLoadingState: MutableState<Boolean>,
    val radioStreamManageDialogState: MutableState<StreamManageRequest?>,
    val streamSortDialogState: MutableState<StreamManageRequest?>,
    val hiddenStreamCategoryRequestState: MutableState<CategoryManageRequest?>,
    val showRadioOptionsDialogForState: MutableState<XtreamStream?>,
    val radioFavoritePendingCreateForState: MutableState<XtreamStream?>,
    val categoryManageDialogState: MutableState<CategoryManageRequest?>,
    val categoryCreateDialogState: MutableState<CategoryManageRequest?>,
    val mediaFavoriteCreateGroupDialogState: MutableState<MediaFavoriteCreateGroupRequest?>,
    val categorySortDialogState: MutableState<CategoryManageRequest?>,
    val selectedCatIndexState: MutableState<Int>,
    val liveFavoriteGroupsExpandedState: MutableState<Boolean>,
    val liveFhdGroupsExpandedState: MutableState<Boolean>,
    val radioFavoriteGroupsExpandedState: MutableState<Boolean>,
    val vodFavoriteGroupsExpandedState: MutableState<Boolean>,
    val seriesFavoriteGroupsExpandedState: MutableState<Boolean>,
    val vodPlatformGroupsExpandedState: MutableState<Boolean>,
    val seriesPlatformGroupsExpandedState: MutableState<Boolean>,
    val loadingState: MutableState<Boolean>,
    val loadingLabelState: MutableState<String?>,
    val loadingProgressState: MutableState<Float?>,
    val syncOverlayState: MutableState<Pair<String, Float>?>,
    val subscriptionLoadOverlayState: MutableState<Pair<String, Float>?>,
    val subscriptionChangeInFlightState: MutableState<Boolean>,
    val epgSyncInFlightState: MutableState<Boolean>,
    val suppressStartupAutoSyncOnceState: MutableState<Boolean>,
    val liveUiSyncMsState: MutableState<Long>,
    val vodUiSyncMsState: MutableState<Long>,
    val seriesUiSyncMsState: MutableState<Long>,
    val xmltvUiSyncMsState: MutableState<Long>,
    val posterVisibleCountState: MutableState<Int>,
    val posterHasMoreState: MutableState<Boolean>,
    val posterLoadedTypeState: MutableState<ContentType?>,
    val posterLoadedCategoryIdState: MutableState<Int?>,
)
