package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the category at [index] through the parental lock: a protected category that is not
 * unlocked yet (adult categories are locked by default) asks for the parental PIN
 * (`appPinUnlockRequest`) and is loaded, and stays unlocked, only once the PIN is right.
 */
internal suspend fun appRootLoadStreamsWithParentalGate(
    categoryActions: AppRootCategoryParentalController,
    uiState: AppRootUiState,
    scope: CoroutineScope,
    categories: List<XtreamCategory>,
    type: ContentType,
    index: Int,
    load: suspend () -> Unit,
) {
    val category = categories.getOrNull(index)
    if (category == null || category.type != type || !categoryActions.isCategoryLockedForUi(type, category)) {
        load()
        return
    }
    val target = categoryActions.categoryManageTargetForOrderCategory(type, category)
    uiState.appPinUnlockRequest = PinUnlockRequest(categoryActions.expectedIptvParentalPinHash().orEmpty()) {
        uiState.unlockedParentalCategories = uiState.unlockedParentalCategories + categoryActions.categoryUnlockKey(type, target.id)
        scope.launch { load() }
    }
}
