package com.callalor.tv.erictvinstaller.iptv

/**
 * Exécute la refresh de la catégorie LIVE spéciale active pour l'UI.
 */
suspend fun refreshLiveSpecialCategory(actions: AppRootLiveRadioCatalogActions) {
    // Delegates entirely; the actions object decides whether any refresh is needed.
    actions.refreshCurrentLiveSpecialCategoryIfNeeded()
}
