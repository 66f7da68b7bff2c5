/*
 * Keeps one profile's parental-control, hidden-channel and ordering choices, reading and writing
 * them through the stores and the shared SharedPreferences passed in. Category and stream orders
 * and hidden categories are JSON arrays of string keys, stored under prefs keys scoped by profile
 * id, playlist id and content type. Every write bumps a tick counter on the shared AppRootUiState
 * and then calls scheduleProfileDataBackup(true). Temporary category unlocks live only in
 * uiState.unlockedParentalCategories and are never written to prefs here. The adult-label helpers
 * at the end add protection to matching categories and streams as they are listed, unless the user
 * opted out.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

// Controleur stateful : hidden channels, parental de categorie/programme,
// ordre des categories et des chaines.
internal class AppRootCategoryParentalController(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val activeUserProfileId: String,
    private val activePlaylistId: String,
    private val activeProfilePinHash: () -> String?,
    private val uiState: AppRootUiState,
    private val scheduleProfileDataBackup: (Boolean) -> Unit
) {
    fun loadTvParentalState(): TvParentalState =
        TvParentalStore.load(context, activeUserProfileId)

    /**
     * The stored TV parental hash wins when non-blank; a blank or missing one falls back to the
     * active profile's hash, and null comes back when both are blank or missing.
     */
    fun currentIptvParentalPinHash(): String? =
        loadTvParentalState().pinHash?.takeIf { it.isNotBlank() }
            ?: activeProfilePinHash()?.takeIf { it.isNotBlank() }

    fun expectedIptvParentalPinHash(): String? =
        effectiveParentalPinHash(
            localPinHash = currentIptvParentalPinHash()
        )

    /**
     * updatedAtMs is stamped with the current time on each save, before the backup is scheduled.
     */
    fun saveTvParentalState(state: TvParentalState) {
        TvParentalStore.save(context, activeUserProfileId, state.copy(updatedAtMs = System.currentTimeMillis()))
        scheduleProfileDataBackup(true)
    }

    fun loadHiddenChannelsState(): TvHiddenChannelsState =
        TvHiddenChannelsStore.load(context, activeUserProfileId)

    fun saveHiddenChannelsState(state: TvHiddenChannelsState) {
        TvHiddenChannelsStore.save(context, activeUserProfileId, state.copy(updatedAtMs = System.currentTimeMillis()))
        scheduleProfileDataBackup(true)
    }

    /**
     * Ids are kept as decimal strings, so stream 42 matches the entry "42".
     */
    fun isStreamHidden(streamId: Int): Boolean =
        loadHiddenChannelsState().ids.contains(streamId.toString())

    fun setStreamHidden(streamId: Int, hidden: Boolean) {
        val state = loadHiddenChannelsState()
        val key = streamId.toString()
        // The state is reloaded on every call, so a toggle always starts from what was last saved;
        // saving goes through saveHiddenChannelsState, which stamps the time and schedules the
        // backup.
        val ids = if (hidden) state.ids + key else state.ids - key
        saveHiddenChannelsState(state.copy(ids = ids))
    }

    fun isStreamParentalProtected(streamId: Int): Boolean =
        loadTvParentalState().protectedStreamIds.contains(streamId.toString())

    fun isCategoryParentalProtected(type: ContentType, categoryId: Int?): Boolean {
        // A null category can never be protected, so uncategorised items fall through as unlocked.
        if (categoryId == null) return false
        return when (type) {
            ContentType.LIVE -> ParentalContentFilter.isTvCategoryProtected(prefs, activeUserProfileId, categoryId)
            ContentType.RADIO -> ParentalContentFilter.isRadioCategoryProtected(prefs, activeUserProfileId, categoryId)
            ContentType.VOD -> ParentalContentFilter.isMovieCategoryProtected(prefs, activeUserProfileId, categoryId)
            ContentType.SERIES -> ParentalContentFilter.isSeriesCategoryProtected(prefs, activeUserProfileId, categoryId)
        }
    }

    /**
     * Produces keys such as "LIVE:12", the format that isCategoryUnlocked looks up and whose type
     * prefix relockCategoryAccess filters on.
     */
    fun parentalCategoryKey(type: ContentType, categoryId: Int): String =
        "${type.name}:$categoryId"

    fun isCategoryUnlocked(type: ContentType, categoryId: Int): Boolean =
        uiState.unlockedParentalCategories.contains(parentalCategoryKey(type, categoryId))

    fun isCategoryLockedForUi(type: ContentType, categoryId: Int?): Boolean =
        categoryId?.let { isCategoryParentalProtected(type, it) && !isCategoryUnlocked(type, it) } == true

    fun isMovieProtected(movieId: Int, categoryId: Int?): Boolean =
        ParentalContentFilter.isMovieProtected(prefs, activeUserProfileId, movieId, categoryId)

    fun isSeriesProtected(seriesId: Int, categoryId: Int?): Boolean =
        ParentalContentFilter.isSeriesProtected(prefs, activeUserProfileId, seriesId, categoryId)
    /**
     * Order, hidden-category and stream-order keys all carry both profile and playlist ids, e.g.
     * "category_order_p1_pl2_LIVE", so each playlist keeps its own layout.
     */
    fun categoryOrderPrefsKey(type: ContentType): String =
        "category_order_${activeUserProfileId}_${activePlaylistId}_${type.name}"

    fun hiddenCategoryPrefsKey(type: ContentType): String =
        "hidden_categories_${activeUserProfileId}_${activePlaylistId}_${type.name}"

    fun hiddenCategoryKeys(type: ContentType): Set<String> {
        val raw = prefs.getString(hiddenCategoryPrefsKey(type), null) ?: return emptySet()
        return runCatching {
            val array = JSONArray(raw)
            buildSet {
                for (i in 0 until array.length()) {
                    val key = array.optString(i)
                    // Only non-blank entries starting with "xtream:" survive; anything else in the
                    // stored array is dropped on read, and unparsable JSON yields an empty set.
                    if (key.isNotBlank() && key.startsWith("xtream:")) add(key)
                }
            }
        }.getOrElse { emptySet() }
    }

    fun setCategoryHidden(type: ContentType, category: XtreamCategory, hidden: Boolean) {
        val key = appCategorySortKey(category)
        // The whole set is rewritten each time, so hiding a key already present or showing one
        // that is absent leaves the stored content unchanged.
        val next = if (hidden) hiddenCategoryKeys(type) + key else hiddenCategoryKeys(type) - key
        val array = JSONArray()
        next.forEach { array.put(it) }
        prefs.edit().putString(hiddenCategoryPrefsKey(type), array.toString()).apply()
        // The tick goes up after apply() queues the write, so anything reading prefs on the next
        // tick sees the new value in memory.
        uiState.categoryOrderTick++
        scheduleProfileDataBackup(true)
    }

    fun resetHiddenCategories(type: ContentType) {
        prefs.edit().remove(hiddenCategoryPrefsKey(type)).apply()
        uiState.categoryOrderTick++
        scheduleProfileDataBackup(true)
    }

    fun loadCategoryOrder(type: ContentType): List<String> {
        val raw = prefs.getString(categoryOrderPrefsKey(type), null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // Entries are trimmed and then blanks and repeats are dropped, so ["a", " a ",
                    // ""] loads as ["a"]; a parse failure gives an empty list, which callers treat
                    // as having no saved order.
                    val key = array.optString(i).trim()
                    if (key.isNotBlank() && key !in this) add(key)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveCategoryOrder(type: ContentType, categoriesToSave: List<XtreamCategory>) {
        val array = JSONArray()
        // Keys are de-duplicated keeping the first occurrence, which matches how loadCategoryOrder
        // reads them back.
        categoriesToSave.map { appCategorySortKey(it) }.distinct().forEach { array.put(it) }
        prefs.edit().putString(categoryOrderPrefsKey(type), array.toString()).apply()
        uiState.categoryOrderTick++
        scheduleProfileDataBackup(true)
    }

    fun resetCategoryOrder(type: ContentType) {
        prefs.edit().remove(categoryOrderPrefsKey(type)).apply()
        uiState.categoryOrderTick++
        scheduleProfileDataBackup(true)
    }

    /**
     * Unlike applyCategoryOrder, this keeps hidden categories, so the management screen can still
     * list and reorder them.
     */
    fun applyCategoryOrderForManagement(type: ContentType, input: List<XtreamCategory>): List<XtreamCategory> {
        val base = appCategoriesForOrderManagement(type, input)
        val savedOrder = loadCategoryOrder(type)
        if (savedOrder.isEmpty()) return base
        return appMergeSavedCategoryOrder(type, base, savedOrder, ::appCategorySortKey)
    }

    fun applyCategoryOrder(type: ContentType, input: List<XtreamCategory>): List<XtreamCategory> {
        val savedOrder = loadCategoryOrder(type)
        val hidden = hiddenCategoryKeys(type)
        // Hidden categories are removed before merging, and grouping of sub-categories after their
        // roots runs whether or not a saved order exists.
        val visibleInput = input.filterNot { hidden.contains(appCategorySortKey(it)) }
        if (savedOrder.isEmpty()) return appPlaceGroupedSubCategoriesAfterRoots(type, visibleInput)
        return appPlaceGroupedSubCategoriesAfterRoots(
            type,
            appMergeSavedCategoryOrder(type, visibleInput, savedOrder, ::appCategorySortKey)
        )
    }

    fun moveCategoryInOrder(
        type: ContentType,
        allCategories: List<XtreamCategory>,
        category: XtreamCategory,
        delta: Int
    ): List<XtreamCategory>? {
        if (delta == 0) return null
        // The move works on the management order, which includes hidden categories, so their saved
        // positions are kept when visible ones move.
        val current = applyCategoryOrderForManagement(type, appCategoriesForOrderManagement(type, allCategories)).toMutableList()
        val index = current.indexOfFirst { appCategorySortKey(it) == appCategorySortKey(category) }
        // This also covers an empty list, where coerceIn(0, -1) below would otherwise throw.
        if (index < 0) return null
        // The target is clamped to the list ends: with five items, index 1 and delta -3 gives 0;
        // index 0 and delta -1 also gives 0, which equals the index, so nothing is saved and null
        // comes back.
        val targetIndex = (index + delta).coerceIn(0, current.lastIndex)
        if (targetIndex == index) return null
        val item = current.removeAt(index)
        current.add(targetIndex, item)
        saveCategoryOrder(type, current)
        // The return value is the visible, grouped order, not the management list that was just
        // saved.
        return applyCategoryOrder(type, allCategories)
    }

    fun streamOrderPrefsKey(type: ContentType, categoryId: Int): String =
        "stream_order_${activeUserProfileId}_${activePlaylistId}_${type.name}_$categoryId"

    fun loadStreamOrder(type: ContentType, categoryId: Int): List<String> {
        val raw = prefs.getString(streamOrderPrefsKey(type, categoryId), null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val key = array.optString(i).trim()
                    if (key.isNotBlank() && key !in this) add(key)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveStreamOrder(type: ContentType, categoryId: Int, items: List<XtreamStream>) {
        val array = JSONArray()
        // Streams are keyed by their numeric id as a string, de-duplicated keeping the first
        // occurrence.
        items.map { it.id.toString() }.distinct().forEach { array.put(it) }
        prefs.edit().putString(streamOrderPrefsKey(type, categoryId), array.toString()).apply()
        uiState.streamOrderTick++
        scheduleProfileDataBackup(true)
    }

    fun applyStreamOrder(type: ContentType, categoryId: Int, input: List<XtreamStream>): List<XtreamStream> {
        val savedOrder = loadStreamOrder(type, categoryId)
        if (savedOrder.isEmpty()) return input
        val byId = input.associateBy { it.id.toString() }
        // Saved ids with no matching stream are skipped, and streams never saved are appended in
        // input order: saved ["3","1"] with input ids 1, 2, 3 gives 3, 1, 2.
        val ordered = savedOrder.mapNotNull { byId[it] }
        val missing = input.filterNot { savedOrder.contains(it.id.toString()) }
        return ordered + missing
    }

    fun resetStreamOrder(type: ContentType, categoryId: Int) {
        prefs.edit().remove(streamOrderPrefsKey(type, categoryId)).apply()
        uiState.streamOrderTick++
        scheduleProfileDataBackup(true)
    }

    fun moveStreamInOrder(
        type: ContentType,
        category: XtreamCategory?,
        currentItems: List<XtreamStream>,
        stream: XtreamStream,
        delta: Int
    ): List<XtreamStream>? {
        // Stream orders are stored per category id, so a move without a category has nowhere to be
        // saved.
        if (delta == 0 || category == null) return null
        // The move starts from the list the caller shows, not from prefs, and the moved list is
        // returned directly without applying the saved order again.
        val current = currentItems.toMutableList()
        val index = current.indexOfFirst { it.id == stream.id }
        if (index < 0) return null
        val targetIndex = (index + delta).coerceIn(0, current.lastIndex)
        if (targetIndex == index) return null
        val item = current.removeAt(index)
        current.add(targetIndex, item)
        saveStreamOrder(type, category.id, current)
        return current
    }

    /**
     * Group domains are used for category targets and item domains for single streams, movies or
     * series.
     */
    fun parentalGroupDomainFor(type: ContentType): ParentalDomain =
        when (type) {
            ContentType.LIVE -> ParentalDomain.TV_GROUP
            ContentType.RADIO -> ParentalDomain.RADIO_GROUP
            ContentType.VOD -> ParentalDomain.MOVIE_GROUP
            ContentType.SERIES -> ParentalDomain.SERIES_GROUP
        }

    fun parentalItemDomainFor(type: ContentType): ParentalDomain =
        when (type) {
            ContentType.LIVE -> ParentalDomain.TV_STREAM
            ContentType.RADIO -> ParentalDomain.RADIO
            ContentType.VOD -> ParentalDomain.MOVIE
            ContentType.SERIES -> ParentalDomain.SERIES
        }

    fun categoryParentalTarget(type: ContentType, category: XtreamCategory): ParentalTarget? {
        // A category of another content type yields no target.
        if (category.type != type) return null
        // Positive ids are provider categories; negative ids at or below -1000 (LIVE), -2000
        // (RADIO), -3000 (VOD) or -4000 (SERIES) are looked up as custom groups by name, and any
        // other id gives null.
        val id = when {
            category.id > 0 -> category.id.toString()
            type == ContentType.LIVE && category.id <= -1000 ->
                TvFavoriteGroupsStore.getGroupIdForName(prefs, activeUserProfileId, category.name)
                    ?: "custom:${category.name}"
            type == ContentType.RADIO && category.id <= -2000 ->
                RadioUiStore.getGroupIdForName(prefs, activeUserProfileId, category.name)
                    ?: "custom:${category.name}"
            type == ContentType.VOD && category.id <= -3000 ->
                MediaCustomGroupStore.groupIdForName(ContentType.VOD, category.name)
            type == ContentType.SERIES && category.id <= -4000 ->
                MediaCustomGroupStore.groupIdForName(ContentType.SERIES, category.name)
            else -> return null
        }
        return ParentalTarget(parentalGroupDomainFor(type), id, category.name)
    }

    fun categoryManageTargetForOrderCategory(type: ContentType, category: XtreamCategory): ParentalTarget =
        categoryParentalTarget(type, category)
            ?: ParentalTarget(parentalGroupDomainFor(type), appCategorySortKey(category), category.name)

    fun categoryUnlockKey(type: ContentType, targetId: String): String =
        appRootCategoryUnlockKey(type, targetId)

    // Reverrouille les categories deverrouillees du type, sauf la cible a conserver.
    fun relockCategoryAccess(type: ContentType, keepTargetId: String? = null) {
        val prefix = "${type.name}:"
        // With no target to keep, keepKey is null and every unlocked key of this type is removed;
        // keys of other types never match the prefix and stay unlocked.
        val keepKey = keepTargetId?.let { categoryUnlockKey(type, it) }
        uiState.unlockedParentalCategories = uiState.unlockedParentalCategories
            .filterNot { it.startsWith(prefix) && it != keepKey }
            .toSet()
    }

    fun isCategoryTargetUnlocked(type: ContentType, targetId: String): Boolean =
        uiState.unlockedParentalCategories.contains(categoryUnlockKey(type, targetId))

    fun unlockedCategoryTargetIds(type: ContentType): Set<String> =
        appRootUnlockedCategoryTargetIds(uiState.unlockedParentalCategories, type)

    fun isCategoryProtectedForUi(type: ContentType, category: XtreamCategory): Boolean {
        val target = categoryManageTargetForOrderCategory(type, category)
        // Protection is checked against the same target that the management screen uses, so both
        // views agree on fallback ids.
        return ParentalControlManager.isProtected(prefs, activeUserProfileId, target)
    }

    fun isCategoryLockedForUi(type: ContentType, category: XtreamCategory): Boolean {
        val target = categoryManageTargetForOrderCategory(type, category)
        // The category counts as locked only while protected and while its target key is absent
        // from the unlocks held in uiState.
        return isCategoryProtectedForUi(type, category) && !isCategoryTargetUnlocked(type, target.id)
    }

    /**
     * Any group or item domain gets an opt-out key only when its title looks adult; every other
     * domain gives null.
     */
    fun adultDefaultOptOutKey(target: ParentalTarget): String? = when (target.domain) {
        ParentalDomain.TV_GROUP,
        ParentalDomain.RADIO_GROUP,
        ParentalDomain.MOVIE_GROUP,
        ParentalDomain.SERIES_GROUP -> {
            if (looksAdultLabel(target.title)) {
                "adult_default_unlocked_${activeUserProfileId}_${activePlaylistId}_${target.domain}_${target.id}"
            } else null
        }
        ParentalDomain.TV_STREAM,
        ParentalDomain.RADIO,
        ParentalDomain.MOVIE,
        ParentalDomain.SERIES -> {
            if (looksAdultLabel(target.title)) {
                "adult_default_unlocked_${activeUserProfileId}_${activePlaylistId}_${target.domain}_${target.id}"
            } else null
        }
        else -> null
    }

    fun ensureAdultCategoriesProtected(type: ContentType, input: List<XtreamCategory>): List<XtreamCategory> {
        input.forEach { category ->
            if (category.id <= 0 || !looksAdultLabel(category.name)) return@forEach
            val target = ParentalTarget(parentalGroupDomainFor(type), category.id.toString(), category.name)
            val optOutKey = adultDefaultOptOutKey(target)
            // A stored opt-out stops protection from being applied again after the user removed
            // it.
            if (optOutKey != null && prefs.getBoolean(optOutKey, false)) return@forEach
            // Already protected targets are skipped, so listing the same categories again writes
            // nothing.
            if (ParentalControlManager.isProtected(prefs, activeUserProfileId, target)) return@forEach
            ParentalControlManager.applyProtection(prefs, activeUserProfileId, target, false, true)
        }
        // The list is returned unchanged; the work is only the protection written to prefs.
        return input
    }

    fun ensureAdultStreamsProtected(
        type: ContentType,
        input: List<XtreamStream>,
        adultCategoryIds: Set<Int> = emptySet()
    ): List<XtreamStream> {
        input.forEach { stream ->
            if (stream.id <= 0 || !looksAdultLabel(stream.name)) return@forEach
            // Streams inside categories the caller passes as adult are skipped, leaving their
            // protection to the category.
            if (adultCategoryIds.contains(stream.categoryId)) return@forEach
            val target = ParentalTarget(parentalItemDomainFor(type), stream.id.toString(), stream.name)
            val optOutKey = adultDefaultOptOutKey(target)
            if (optOutKey != null && prefs.getBoolean(optOutKey, false)) return@forEach
            if (ParentalControlManager.isProtected(prefs, activeUserProfileId, target)) return@forEach
            ParentalControlManager.applyProtection(prefs, activeUserProfileId, target, false, true)
        }
        return input
    }

}
