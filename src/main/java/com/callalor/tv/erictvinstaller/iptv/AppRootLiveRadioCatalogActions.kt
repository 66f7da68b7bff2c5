package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/**
 * Catalogue direct et radio affiché : liste des catégories TV reconstruite, catégorie spéciale
 * en cours rafraîchie, conversion des lignes Room en flux Xtream.
 */
internal class AppRootLiveRadioCatalogActions(
    private val catalogUi: AppRootCatalogUiStateBundle,
    private val xtreamBrowserLoader: AppRootXtreamBrowserLoaderActions,
) {
    fun streamEntityToXtream(type: ContentType, entity: StreamEntity): XtreamStream =
        appRootStreamEntityToXtream(type, entity)

    /**
     * Shows the live list again from its base categories, keeping the selected category when it
     * is still listed (the list may have been replaced by another section's).
     */
    fun rebuildLiveCategories(profileId: String) {
        val base = catalogUi.liveBaseCategoriesState.value
        if (base.isEmpty()) return
        val selectedId = catalogUi.categoriesState.value.getOrNull(catalogUi.selectedCatIndexState.value)
            ?.takeIf { it.type == ContentType.LIVE }?.id
        catalogUi.categoriesState.value = base
        catalogUi.selectedCatIndexState.value = base.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    }

    /** Reloads the shown live category when it is a special one, whose content moves with use. */
    suspend fun refreshCurrentLiveSpecialCategoryIfNeeded() {
        val index = catalogUi.selectedCatIndexState.value
        val current = catalogUi.categoriesState.value.getOrNull(index) ?: return
        if (current.type != ContentType.LIVE || current.id >= 0) return
        xtreamBrowserLoader.loadStreamsFor(ContentType.LIVE, index)
    }

    suspend fun resolveNewStreams(type: ContentType): List<XtreamStream> =
        xtreamBrowserLoader.resolveNewStreams(type)

    /** Adds to the profile's existing France FHD groups the channels the provider added there; true when a group changed. */
    suspend fun refreshFranceFhdGroups(prefs: SharedPreferences, profileId: String): Boolean = appRootNeedsFhdRebuild(
        prefs, profileId, catalogUi.liveBaseCategoriesState.value, xtreamBrowserLoader::readCachedCategoriesOnly,
        xtreamBrowserLoader::readCachedStreamsOnly, ::detectFranceFhdSubGroups,
    ) { _, candidates -> refreshExistingFranceFhdSubGroups(prefs, profileId, candidates) }
}
