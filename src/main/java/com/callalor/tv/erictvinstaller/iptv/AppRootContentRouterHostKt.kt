/*
 * Collects the static entry points that the content router's adapters call. Each one does one of
 * three things: writes a value into a Compose MutableState, calls a passed Kotlin function with
 * its arguments and returns its result, or forwards to AppRootPosterActions or
 * AppRootXtreamConnection. The object has no fields, so the order of calls is set only by the
 * callers. A state writer takes effect on the next recomposition that reads that state. Function
 * and state parameters are typed with Any? so one handler shape serves many lambda types, and the
 * typed value parameter is what narrows each handler.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/**
 * Gestionnaires du routeur de contenu, appelés par les adaptateurs AppRootContentRouterHostLambda*
 * (un objet, pas une façade de fichier, pour que Kotlin les voie). Un gestionnaire d'état écrit sa
 * valeur, un gestionnaire de fonction l'appelle, les autres passent à l'action qu'ils portent.
 */
internal object AppRootContentRouterHostKt {
    @JvmStatic
    fun handleRootContentTypeToggle(function: Function2<Any?, Any?, Any?>, type: ContentType, enabled: Boolean): Any? = function(type, enabled)

    /**
     * This state writer and those below assign the value unchanged, with no check. If the state
     * was created with the default structural policy, writing an equal value does not count as a
     * change and triggers no recomposition.
     */
    @JvmStatic
    fun handleRootIntState(state: MutableState<Any?>, value: Int) {
        state.value = value
    }

    /**
     * Function handlers return the callee's result untouched; for a lambda returning Unit that
     * result is Unit, not null.
     */
    @JvmStatic
    fun handleRootSection(function: Function1<Any?, Any?>, section: Section): Any? = function(section)

    @JvmStatic
    fun handleRootCallback(function: Function0<Any?>): Any? = function()

    /**
     * Makes the same mergePosterCaches call as handleCatalogPosterDetails, so the live and catalog
     * routes give the same merged PosterEntry for the same three inputs.
     */
    @JvmStatic
    fun handleLivePosterDetails(
        actions: AppRootPosterActions,
        entry: PosterEntry,
        cachedInfo: VodInfoCache.CachedInfo,
        cachedArtwork: CatalogArtworkCache.CachedArtwork
    ): PosterEntry = actions.mergePosterCaches(entry, cachedInfo, cachedArtwork)

    @JvmStatic
    fun handleLivePosterEntryText(actions: AppRootPosterActions, entry: PosterEntry, platformKey: String): PosterEntry =
        actions.filterPosterProvidersForPlatform(entry, platformKey)

    /**
     * The list arrives as List<Any?> and the cast is not checked because generics are erased.
     * Callers must pass only PosterEntry items, or a ClassCastException surfaces later when the
     * prefetch reads an element. aroundIndex and windowSize pass through unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun handleLivePosterPage(actions: AppRootPosterActions, type: ContentType, items: List<Any?>, aroundIndex: Int, windowSize: Int) {
        actions.schedulePosterArtworkPrefetch(type, items as List<PosterEntry>, aroundIndex, windowSize)
    }

    /**
     * Returns null when no API can be built from the connection, so callers must handle the case
     * where there is no connection.
     */
    @JvmStatic
    fun handleLiveConnection(connection: AppRootXtreamConnection): XtreamApi? = connection.buildApiOrNull()

    /**
     * origin is only passed on to readyXtreamApiOrNull; this handler never reads it.
     */
    @JvmStatic
    fun handleLiveConnectionText(connection: AppRootXtreamConnection, origin: String): XtreamApi? =
        connection.readyXtreamApiOrNull(origin)

    /**
     * The pair is stored as one value, so readers see both halves change together.
     */
    @JvmStatic
    fun handleLivePairState(state: MutableState<Any?>, value: Pair<Any?, Any?>) {
        state.value = value
    }

    /**
     * The category is passed to the function as it is; any lookup of its streams belongs to the
     * callee.
     */
    @JvmStatic
    fun handleLiveCategory(function: Function1<Any?, Any?>, category: XtreamCategory): Any? = function(category)

    @JvmStatic
    fun handleLiveBooleanState(state: MutableState<Any?>, value: Boolean) {
        state.value = value
    }

    @JvmStatic
    fun handleLiveFlagState(state: MutableState<Any?>, value: Boolean) {
        state.value = value
    }

    /**
     * Arguments reach the function in declared order, type first and then entity.
     */
    @JvmStatic
    fun handleLiveStreamEntity(function: Function2<Any?, Any?, Any?>, type: ContentType, entity: StreamEntity): Any? = function(type, entity)

    /**
     * The stream comes first and the api second, matching the Function2 argument order the callee
     * expects.
     */
    @JvmStatic
    fun handleLiveStreamApi(function: Function2<Any?, Any?, Any?>, stream: XtreamStream, api: XtreamApi): Any? = function(stream, api)

    @JvmStatic
    fun handleLiveIntState(state: MutableState<Any?>, value: Int) {
        state.value = value
    }

    @JvmStatic
    fun handleLiveIndexState(state: MutableState<Any?>, value: Int) {
        state.value = value
    }

    @JvmStatic
    fun handleLivePositionState(state: MutableState<Any?>, value: Int) {
        state.value = value
    }

    @JvmStatic
    fun handleLiveOffsetState(state: MutableState<Any?>, value: Int) {
        state.value = value
    }

    @JvmStatic
    fun handleLiveSeriesDetailsState(state: MutableState<Any?>, value: XtreamSeriesDetails) {
        state.value = value
    }

    @JvmStatic
    fun handleLiveTextState(state: MutableState<Any?>, value: String) {
        state.value = value
    }

    @JvmStatic
    fun handleLiveQueryState(state: MutableState<Any?>, value: String) {
        state.value = value
    }

    @JvmStatic
    fun handleLiveLabelState(state: MutableState<Any?>, value: String) {
        state.value = value
    }

    @JvmStatic
    fun handleLivePosterEntryState(state: MutableState<Any?>, value: PosterEntry) {
        state.value = value
    }

    /**
     * The text is passed on without trimming, so blank or padded strings reach the callee as
     * typed.
     */
    @JvmStatic
    fun handleLiveTextCallback(function: Function1<Any?, Any?>, text: String): Any? = function(text)

    @JvmStatic
    fun handleLiveCallback(function: Function0<Any?>): Any? = function()

    /**
     * The no-argument handlers from here down behave the same way: they call the function once and
     * return its result.
     */
    @JvmStatic
    fun handleNestedCallback(function: Function0<Any?>): Any? = function()

    @JvmStatic
    fun handleLiveFinishCallback(function: Function0<Any?>): Any? = function()

    @JvmStatic
    fun handleLiveListState(state: MutableState<Any?>, value: List<Any?>) {
        state.value = value
    }

    @JvmStatic
    fun handleLiveItemsState(state: MutableState<Any?>, value: List<Any?>) {
        state.value = value
    }

    @JvmStatic
    fun handleLiveEntriesState(state: MutableState<Any?>, value: List<Any?>) {
        state.value = value
    }

    @JvmStatic
    fun handleLiveRowsState(state: MutableState<Any?>, value: List<Any?>) {
        state.value = value
    }

    @JvmStatic
    fun handleLiveApiState(state: MutableState<Any?>, value: XtreamApi) {
        state.value = value
    }

    /**
     * The Int is boxed into the Function1 call and reaches the callee unchanged.
     */
    @JvmStatic
    fun handleLiveIntCallback(function: Function1<Any?, Any?>, value: Int): Any? = function(value)

    /**
     * The key is passed first and the PlayingItem second.
     */
    @JvmStatic
    fun handlePlayingItem(function: Function2<Any?, Any?, Any?>, key: String, item: PlayingItem): Any? = function(key, item)

    @JvmStatic
    fun handleBooleanCallback(function: Function1<Any?, Any?>, value: Boolean): Any? = function(value)

    @JvmStatic
    fun handleContentTypeToggle(function: Function2<Any?, Any?, Any?>, type: ContentType, enabled: Boolean): Any? = function(type, enabled)

    @JvmStatic
    fun handleCallback(function: Function0<Any?>): Any? = function()

    @JvmStatic
    fun handleCatalogSection(function: Function1<Any?, Any?>, section: Section): Any? = function(section)

    @JvmStatic
    fun handleCatalogSectionSwitch(function: Function1<Any?, Any?>, section: Section): Any? = function(section)

    @JvmStatic
    fun handleCatalogCallback(function: Function0<Any?>): Any? = function()

    /**
     * The nullable artwork lookup is passed through as is, so callers must treat null as no cached
     * artwork for that type and content id.
     */
    @JvmStatic
    fun handleCatalogContentTypeIndex(actions: AppRootPosterActions, type: ContentType, contentId: Int): CatalogArtworkCache.CachedArtwork? =
        actions.cachedCatalogArtwork(type, contentId)

    @JvmStatic
    fun handleCatalogPosterDetails(
        actions: AppRootPosterActions,
        entry: PosterEntry,
        cachedInfo: VodInfoCache.CachedInfo,
        cachedArtwork: CatalogArtworkCache.CachedArtwork
    ): PosterEntry = actions.mergePosterCaches(entry, cachedInfo, cachedArtwork)

    /**
     * Catalog counterpart of handleLivePosterPage, with the same unchecked cast, so the same
     * PosterEntry-only rule applies to items.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun handleCatalogPosterPage(actions: AppRootPosterActions, type: ContentType, items: List<Any?>, aroundIndex: Int, windowSize: Int) {
        actions.schedulePosterArtworkPrefetch(type, items as List<PosterEntry>, aroundIndex, windowSize)
    }

    /**
     * Same null rule as handleLiveConnection: null means no API could be built.
     */
    @JvmStatic
    fun handleCatalogConnection(connection: AppRootXtreamConnection): XtreamApi? = connection.buildApiOrNull()

    @JvmStatic
    fun handleCatalogConnectionText(connection: AppRootXtreamConnection, origin: String): XtreamApi? =
        connection.readyXtreamApiOrNull(origin)
}
