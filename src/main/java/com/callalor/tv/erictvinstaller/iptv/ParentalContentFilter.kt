/*
 * Decides, for one profile, whether IPTV items are PIN-protected or hidden, and covers live TV,
 * radio, movies, series and home-screen entries. Each check first builds the profile's preferences
 * with profilePrefs and returns false when parental control is off. It then applies the global
 * lock for that content type, explicit item ids, protected categories, and favorite or library
 * groups, and the first positive test wins. Movie and series matches that come from a category or
 * group can be lifted by MultiVersionParentalExemption. Home sections are resolved through IptvDao
 * in batch: adult-labelled entries are dropped and the rest get a protection flag. Adult detection
 * by name never consults the parental enabled flag.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import com.callalor.tv.erictvinstaller.iptv.parental.MultiVersionParentalExemption

import java.text.Normalizer

object ParentalContentFilter {
    /**
     * Resolves the subscription-scoped key with UserDataScope and looks up that profile in
     * TvUserPreferencesStore, falling back to defaults keyed by the scope. It then replaces the
     * parental block with the one loaded for the raw profileId. Each public check calls this again
     * rather than keeping a result.
     */
    private fun profilePrefs(prefs: SharedPreferences, profileId: String) =
        UserDataScope.forCurrentSubscription(prefs, profileId).let { scope ->
            (TvUserPreferencesStore.load(prefs).profiles[scope] ?: TvProfilePreferences(profileId = scope))
                .copy(parental = TvParentalStore.load(prefs, profileId)) // the lock state is kept by TvParentalStore
        }

    fun isParentalEnabled(prefs: SharedPreferences, profileId: String): Boolean =
        profilePrefs(prefs, profileId).parental.enabled

    /**
     * A null category id returns false before any preferences are read. With parental control on,
     * lockLive protects every category; otherwise the id's decimal string must be in
     * protectedGroupIds.
     */
    fun isTvCategoryProtected(prefs: SharedPreferences, profileId: String, categoryId: Int?): Boolean {
        val cid = categoryId?.toString()?.takeIf { it.isNotBlank() } ?: return false
        val p = profilePrefs(prefs, profileId)
        if (!p.parental.enabled) return false
        if (p.parental.lockLive) return true
        return p.parental.protectedGroupIds.contains(cid)
    }

    /**
     * Ignores categories and favorite groups, so only the global live lock or an explicit stream
     * id entry counts. Non-positive ids are never protected.
     */
    fun isTvStreamDirectlyProtected(prefs: SharedPreferences, profileId: String, streamId: Int): Boolean {
        if (streamId <= 0) return false
        val p = profilePrefs(prefs, profileId)
        if (!p.parental.enabled) return false
        return p.parental.lockLive || p.parental.protectedStreamIds.contains(streamId.toString())
    }

    fun isTvStreamProtected(
        prefs: SharedPreferences,
        profileId: String,
        streamId: Int,
        categoryId: Int? = null,
        ignoredGroupIds: Set<String> = emptySet(),
    ): Boolean {
        // Checks run in this order: non-positive id, parental off, global live lock, explicit
        // stream id, category, favorite groups, then legacy groups.
        if (streamId <= 0) return false
        val p = profilePrefs(prefs, profileId)
        if (!p.parental.enabled) return false
        if (p.parental.lockLive) return true
        if (p.parental.protectedStreamIds.contains(streamId.toString())) return true
        val cid = categoryId?.toString()?.takeIf { it.isNotBlank() }
        // The category counts only when its id is not in ignoredGroupIds, so listing a group there
        // suppresses matches on it.
        if (cid != null && cid !in ignoredGroupIds && p.parental.protectedGroupIds.contains(cid)) return true
        // A favorite group is protected if its own flag is set, or if its id or "custom:" plus its
        // name is in protectedGroupIds. Groups ignored under either key are dropped. Example:
        // group id g1 named Kids, with "custom:Kids" protected, stays protected unless
        // ignoredGroupIds holds "g1" or "custom:Kids".
        val protectedGroupIds = p.favorites.groups
            .filter { group -> group.isProtected || group.id in p.parental.protectedGroupIds || "custom:${group.name}" in p.parental.protectedGroupIds }
            .filter { group -> group.id !in ignoredGroupIds && "custom:${group.name}" !in ignoredGroupIds }
            .map { it.id }
            .toSet()
        // memberships maps a stream id string to the group ids it belongs to. Because && binds
        // tighter than ||, the legacy lookup runs whenever no protected favorite group matched.
        val memberships = p.favorites.memberships[streamId.toString()]?.toSet().orEmpty()
        return protectedGroupIds.isNotEmpty() && memberships.any { it in protectedGroupIds } ||
            isInProtectedLegacyTvGroup(prefs, profileId, p, streamId, ignoredGroupIds)
    }

    /**
     * Reads the older store, which maps group names to stream ids. It gathers protected names from
     * three sources and then matches those names against the store without regard to case.
     */
    private fun isInProtectedLegacyTvGroup(
        prefs: SharedPreferences,
        profileId: String,
        profile: TvProfilePreferences,
        streamId: Int,
        ignoredGroupIds: Set<String> = emptySet(),
    ): Boolean {
        val groups = TvFavoriteGroupsStore.getMemberships(prefs, profileId)
        if (groups.isEmpty()) return false
        // These ids drive only the third source below; the first source tests the full
        // protectedGroupIds and applies the ignore list separately.
        val protectedIds = profile.parental.protectedGroupIds.filterNot { it in ignoredGroupIds }.toSet()
        val protectedNames = buildSet {
            profile.favorites.groups
                .filter { it.isProtected || it.id in profile.parental.protectedGroupIds || "custom:${it.name}" in profile.parental.protectedGroupIds }
                .filterNot { it.id in ignoredGroupIds || "custom:${it.name}" in ignoredGroupIds }
                .forEach { add(it.name) }
            // "custom:" entries name a group directly, so the prefix is stripped to give the name.
            profile.parental.protectedGroupIds
                .filter { it.startsWith("custom:") && it !in ignoredGroupIds }
                .forEach { add(it.removePrefix("custom:")) }
            // A legacy name also counts when protectedIds holds the bare name, its "custom:" form,
            // or the derived grp_ id.
            groups.keys.forEach { name ->
                val legacyId = legacyTvGroupIdForName(name)
                if (name in protectedIds || "custom:$name" in protectedIds || legacyId in protectedIds) add(name)
            }
        }
        if (protectedNames.isEmpty()) return false
        // Names compare case-insensitively, so a protected "kids" matches the legacy group "Kids".
        // The stream must also be listed in that group's ids.
        return groups.any { (name, ids) -> protectedNames.any { it.equals(name, true) } && ids.contains(streamId) }
    }

    /**
     * Lowercases the name, turns each run of characters other than a-z and 0-9 into an underscore,
     * and trims underscores at the ends. Example: "Movie Night!" becomes "movie_night_", then
     * "grp_movie_night". A name with no ASCII letter or digit yields an empty slug, so the
     * absolute hash code is used instead.
     */
    private fun legacyTvGroupIdForName(name: String): String {
        val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
        return "grp_${slug.ifBlank { kotlin.math.abs(name.hashCode()).toString() }}"
    }

    /**
     * Radio categories are protected by the radio library's category flags, not by
     * protectedGroupIds.
     */
    fun isRadioCategoryProtected(prefs: SharedPreferences, profileId: String, categoryId: Int?): Boolean {
        val cid = categoryId?.toString()?.takeIf { it.isNotBlank() } ?: return false
        val p = profilePrefs(prefs, profileId)
        if (!p.parental.enabled) return false
        if (p.parental.lockRadio) return true
        return p.radio.categories.any { it.id == cid && it.isProtected }
    }

    fun isRadioProtected(
        prefs: SharedPreferences,
        profileId: String,
        radioId: Int,
        categoryId: Int? = null,
        ignoredGroupIds: Set<String> = emptySet(),
    ): Boolean {
        // Follows the TV order but uses lockRadio, and tests the category before the explicit item
        // id. No exemption is consulted on any radio path.
        if (radioId <= 0) return false
        val p = profilePrefs(prefs, profileId)
        if (!p.parental.enabled) return false
        if (p.parental.lockRadio) return true
        val cid = categoryId?.toString()?.takeIf { it.isNotBlank() }
        if (cid != null && cid !in ignoredGroupIds && isRadioCategoryProtected(prefs, profileId, categoryId)) return true
        if (p.radio.protectedItemIds.contains(radioId.toString())) return true
        // Flagged category ids also act as folder ids for the library membership lookup below. If
        // none are flagged, only the earlier checks could have matched.
        val protectedCategories = p.radio.categories.filter { it.isProtected }.map { it.id }.toSet()
        if (protectedCategories.isEmpty()) return false
        // The trailing comparison tests the category id against the flagged set minus the ignored
        // ids.
        return isInProtectedLibraryGroup(p.radio, radioId.toString(), protectedCategories, ignoredGroupIds) ||
            (cid != null && cid in (protectedCategories - ignoredGroupIds))
    }

    /**
     * Only the movie and series libraries are reported; any other type, or parental control off,
     * yields an empty set. The ids come from category flags alone, whatever lockMovies or
     * lockSeries say.
     */
    fun protectedCategoryIds(prefs: SharedPreferences, profileId: String, type: ContentType): Set<String> {
        val p = profilePrefs(prefs, profileId)
        if (!p.parental.enabled) return emptySet()
        return when (type) {
            ContentType.VOD -> p.movies.categories.filter { it.isProtected }.map { it.id }.toSet()
            ContentType.SERIES -> p.series.categories.filter { it.isProtected }.map { it.id }.toSet()
            else -> emptySet()
        }
    }

    /**
     * Lets particular movie or series ids escape a category or group lock. The global type lock
     * and explicit item protection return before this is consulted, so they are never lifted.
     */
    private fun exemptFromCategoryLock(type: ContentType, id: Int): Boolean =
        MultiVersionParentalExemption.isExempt(type, id)

    /**
     * lockMovies protects every non-null category.
     */
    fun isMovieCategoryProtected(prefs: SharedPreferences, profileId: String, categoryId: Int?): Boolean {
        val cid = categoryId?.toString()?.takeIf { it.isNotBlank() } ?: return false
        val p = profilePrefs(prefs, profileId)
        if (!p.parental.enabled) return false
        if (p.parental.lockMovies) return true
        return p.movies.categories.any { it.id == cid && it.isProtected }
    }

    fun isMovieProtected(
        prefs: SharedPreferences,
        profileId: String,
        movieId: Int,
        categoryId: Int? = null,
        ignoredGroupIds: Set<String> = emptySet(),
    ): Boolean {
        // A protected category returns at once, exempt or not, without checking library groups.
        // Example: if movie 42 sits in a protected category and is exempt, the result is false.
        if (movieId <= 0) return false
        val p = profilePrefs(prefs, profileId)
        if (!p.parental.enabled) return false
        if (p.parental.lockMovies) return true
        if (p.movies.protectedItemIds.contains(movieId.toString())) return true
        val cid = categoryId?.toString()?.takeIf { it.isNotBlank() }
        if (cid != null && cid !in ignoredGroupIds && isMovieCategoryProtected(prefs, profileId, categoryId)) {
            return !exemptFromCategoryLock(ContentType.VOD, movieId)
        }
        val protectedCategories = p.movies.categories.filter { it.isProtected }.map { it.id }.toSet()
        if (protectedCategories.isEmpty()) return false
        if (isInProtectedLibraryGroup(p.movies, movieId.toString(), protectedCategories, ignoredGroupIds)) {
            return !exemptFromCategoryLock(ContentType.VOD, movieId)
        }
        return cid != null && cid in (protectedCategories - ignoredGroupIds) && !exemptFromCategoryLock(ContentType.VOD, movieId)
    }

    /**
     * Mirrors the movie category check, using lockSeries and the series library flags.
     */
    fun isSeriesCategoryProtected(prefs: SharedPreferences, profileId: String, categoryId: Int?): Boolean {
        val cid = categoryId?.toString()?.takeIf { it.isNotBlank() } ?: return false
        val p = profilePrefs(prefs, profileId)
        if (!p.parental.enabled) return false
        if (p.parental.lockSeries) return true
        return p.series.categories.any { it.id == cid && it.isProtected }
    }

    /**
     * Same sequence as isMovieProtected, applied to the series library with series exemptions.
     */
    fun isSeriesProtected(
        prefs: SharedPreferences,
        profileId: String,
        seriesId: Int,
        categoryId: Int? = null,
        ignoredGroupIds: Set<String> = emptySet(),
    ): Boolean {
        if (seriesId <= 0) return false
        val p = profilePrefs(prefs, profileId)
        if (!p.parental.enabled) return false
        if (p.parental.lockSeries) return true
        if (p.series.protectedItemIds.contains(seriesId.toString())) return true
        val cid = categoryId?.toString()?.takeIf { it.isNotBlank() }
        if (cid != null && cid !in ignoredGroupIds && isSeriesCategoryProtected(prefs, profileId, categoryId)) {
            return !exemptFromCategoryLock(ContentType.SERIES, seriesId)
        }
        val protectedCategories = p.series.categories.filter { it.isProtected }.map { it.id }.toSet()
        if (protectedCategories.isEmpty()) return false
        if (isInProtectedLibraryGroup(p.series, seriesId.toString(), protectedCategories, ignoredGroupIds)) {
            return !exemptFromCategoryLock(ContentType.SERIES, seriesId)
        }
        return cid != null && cid in (protectedCategories - ignoredGroupIds) && !exemptFromCategoryLock(ContentType.SERIES, seriesId)
    }

    /**
     * Membership is checked both ways: keyed by the item it gives folder ids, keyed by a folder it
     * gives item keys. Example: with c1 protected, either {"7" to ["c1"]} or {"c1" to ["7"]} marks
     * item "7".
     */
    private fun isInProtectedLibraryGroup(
        library: LibraryState,
        itemKey: String,
        protectedCategoryIds: Set<String>,
        ignoredGroupIds: Set<String> = emptySet(),
    ): Boolean {
        val usableProtectedIds = protectedCategoryIds - ignoredGroupIds
        if (usableProtectedIds.isEmpty()) return false
        val itemFolders = library.memberships[itemKey].orEmpty()
        if (itemFolders.any { it in usableProtectedIds }) return true
        return usableProtectedIds.any { folderId ->
            itemKey in library.memberships[folderId].orEmpty()
        }
    }

    /**
     * Entrée Home absente localement = protégée (doute → blocage).
     */
    suspend fun isHomeEntryProtected(
        prefs: SharedPreferences,
        profileId: String,
        catalogDao: IptvDao,
        entry: HomeEntry,
        ignoredGroupIdsByType: Map<String, Set<String>> = emptyMap(),
    ): Boolean = homeEntryProtectionState(prefs, profileId, catalogDao, entry, ignoredGroupIdsByType) ?: true

    /**
     * Looks up the catalogue row under the entry kind's type name, and null marks a missing row. A
     * row that exists goes through isStreamEntityHiddenOutsideOwnGroup with that type's ignored
     * ids, so an adult-named row also reports true.
     */
    private suspend fun homeEntryProtectionState(
        prefs: SharedPreferences,
        profileId: String,
        catalogDao: IptvDao,
        entry: HomeEntry,
        ignoredGroupIdsByType: Map<String, Set<String>>,
    ): Boolean? = when (entry.kind) {
        HomeEntryKind.LIVE -> {
            val row = catalogDao.getStreamById("LIVE", entry.id) ?: return null
            isStreamEntityHiddenOutsideOwnGroup(prefs, profileId, catalogDao, row, ignoredGroupIds = ignoredGroupIdsByType["LIVE"] ?: emptySet())
        }
        HomeEntryKind.RADIO -> {
            val row = catalogDao.getStreamById("RADIO", entry.id) ?: return null
            isStreamEntityHiddenOutsideOwnGroup(prefs, profileId, catalogDao, row, ignoredGroupIds = ignoredGroupIdsByType["RADIO"] ?: emptySet())
        }
        HomeEntryKind.VOD -> {
            val row = catalogDao.getStreamById("VOD", entry.id) ?: return null
            isStreamEntityHiddenOutsideOwnGroup(prefs, profileId, catalogDao, row, ignoredGroupIds = ignoredGroupIdsByType["VOD"] ?: emptySet())
        }
        HomeEntryKind.SERIES -> {
            val row = catalogDao.getStreamById("SERIES", entry.id) ?: return null
            isStreamEntityHiddenOutsideOwnGroup(prefs, profileId, catalogDao, row, ignoredGroupIds = ignoredGroupIdsByType["SERIES"] ?: emptySet())
        }
    }

    /**
     * Collects ids per type and fetches each type's streams in one query. Category names are
     * fetched only for types where some stream has a category, so the per-item adult check
     * normally finds names in the map. Sections left with no items are dropped.
     */
    suspend fun filterHomeSections(
        prefs: SharedPreferences,
        profileId: String,
        catalogDao: IptvDao,
        sections: List<HomeSection>,
        ignoredGroupIdsByType: Map<String, Set<String>> = emptyMap(),
    ): List<HomeSection> {
        if (sections.isEmpty()) return emptyList()
        val idsByType = mutableMapOf<String, MutableSet<Int>>()
        for (section in sections) {
            for (item in section.items) {
                idsByType.getOrPut(homeEntryTypeName(item)) { mutableSetOf() }.add(item.id)
            }
        }
        val streamsByType = idsByType.mapValues { (type, ids) ->
            if (ids.isEmpty()) emptyMap() else {
                catalogDao.getStreamsByIds(type, ids.toList()).associateBy { it.id }
            }
        }
        val categoryNamesByType = streamsByType.mapValues { (type, streams) ->
            if (streams.values.any { it.categoryId != null }) {
                catalogDao.getCategories(type).associate { it.id to it.name }
            } else {
                emptyMap()
            }
        }
        // Items with no catalogue row, or an adult name or category, are removed. Protected items
        // stay, copied with isParentalProtected set.
        return sections.mapNotNull { section ->
            val filteredItems = section.items.mapNotNull { item ->
                val type = homeEntryTypeName(item)
                val stream = streamsByType[type]?.get(item.id) ?: return@mapNotNull null
                if (isStreamEntityAdultHidden(prefs, profileId, catalogDao, stream, categoryNamesByType[type])) return@mapNotNull null
                val ignored = ignoredGroupIdsByType[type] ?: emptySet()
                val isProtected = isStreamEntityProtected(prefs, profileId, stream, ignored)
                item.copy(isParentalProtected = isProtected)
            }
            if (filteredItems.isEmpty()) null else section.copy(items = filteredItems)
        }
    }

    /**
     * These strings are the type keys passed to IptvDao and used to look up ignoredGroupIdsByType.
     */
    private fun homeEntryTypeName(entry: HomeEntry): String = when (entry.kind) {
        HomeEntryKind.LIVE -> "LIVE"
        HomeEntryKind.RADIO -> "RADIO"
        HomeEntryKind.VOD -> "VOD"
        HomeEntryKind.SERIES -> "SERIES"
    }

    /**
     * Dispatches on the row's type string; an unknown type is never protected.
     */
    suspend fun isStreamEntityProtected(
        prefs: SharedPreferences,
        profileId: String,
        stream: StreamEntity,
        ignoredGroupIds: Set<String> = emptySet(),
    ): Boolean = when (stream.type) {
        "LIVE" -> isTvStreamProtected(prefs, profileId, stream.id, stream.categoryId, ignoredGroupIds)
        "VOD" -> isMovieProtected(prefs, profileId, stream.id, stream.categoryId, ignoredGroupIds)
        "SERIES" -> isSeriesProtected(prefs, profileId, stream.id, stream.categoryId, ignoredGroupIds)
        "RADIO" -> isRadioProtected(prefs, profileId, stream.id, stream.categoryId, ignoredGroupIds)
        else -> false
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex removes
     * the marks, so "Érotique" becomes "erotique".
     */
    private fun normalizeAdultLabel(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(DIACRITICS_REGEX, "")
            .lowercase()
            .trim()

    /**
     * Tests the uppercased, accent-free label in two forms. In padded, words must be separated by
     * spaces, so "ADULT:" misses " ADULT ". In paddedTokens, each run of characters other than
     * A-Z, 0-9 and + becomes one space, so "Films-XXX|HD" becomes "FILMS XXX HD" and matches, and
     * "X.X.X" matches " X X X ". A null or empty label is never adult.
     */
    fun isAdultLabel(value: String?): Boolean {
        if (value.isNullOrEmpty()) return false
        val n = normalizeAdultLabel(value).uppercase()
        val padded = " $n "
        val tokens = NON_TOKEN_REGEX.replace(n, " ")
        val paddedTokens = " $tokens "
        if (
            padded.contains(" ADULT ") ||
            padded.contains(" ADULTE ") ||
            padded.contains(" FOR ADULTS ") ||
            paddedTokens.contains(" XX ") ||
            padded.contains(" XXX ") ||
            paddedTokens.contains(" XXX ") ||
            paddedTokens.contains(" X X X ") ||
            paddedTokens.contains(" X18 ") ||
            padded.contains(" 18+ ") ||
            padded.contains(" PORN ") ||
            padded.contains(" PORNO ") ||
            padded.contains(" EROTIC ") ||
            padded.contains(" EROTIQUE ") ||
            padded.contains(" HOT ")
        ) {
            return true
        }
        return false
    }

    /**
     * Masque global adulte (noms de chaînes/films/séries et de catégories), indépendant du verrouillage PIN.
     */
    suspend fun isStreamEntityAdultHidden(
        prefs: SharedPreferences,
        profileId: String,
        catalogDao: IptvDao,
        stream: StreamEntity,
        categoryNameById: Map<Int, String>? = null,
    ): Boolean {
        // Tests the stream name first, then its category name. The name comes from the supplied
        // map or, when absent there, from a DAO category query for the stream's type. A stream
        // without a category is judged by its name alone.
        if (isAdultLabel(stream.name)) return true
        val categoryId = stream.categoryId ?: return false
        val categoryName = categoryNameById?.get(categoryId)
            ?: catalogDao.getCategories(stream.type).firstOrNull { it.id == categoryId }?.name
        return isAdultLabel(categoryName)
    }

    /**
     * Masque un stream dont le nom ou la catégorie est adulte, ou qui est protégé
     * en dehors des groupes ignorés.
     */
    suspend fun isStreamEntityHiddenOutsideOwnGroup(
        prefs: SharedPreferences,
        profileId: String,
        catalogDao: IptvDao,
        stream: StreamEntity,
        categoryNameById: Map<Int, String>? = null,
        ignoredGroupIds: Set<String> = emptySet(),
    ): Boolean {
        // Runs the same adult name and category tests as isStreamEntityAdultHidden, then the full
        // protection check for the row's type with ignoredGroupIds applied.
        if (isAdultLabel(stream.name)) return true
        val realCategoryId = stream.categoryId
        val categoryName = if (realCategoryId != null) {
            categoryNameById?.get(realCategoryId)
                ?: catalogDao.getCategories(stream.type).firstOrNull { it.id == realCategoryId }?.name
        } else {
            null
        }
        if (isAdultLabel(categoryName)) return true
        return isStreamEntityProtected(prefs, profileId, stream, ignoredGroupIds)
    }

    /**
     * Matches the combining marks left by NFD decomposition.
     */
    private val DIACRITICS_REGEX = Regex("\\p{InCombiningDiacriticalMarks}+")
    /**
     * Applied after uppercasing, so lowercase letters never reach it. Keeping + lets "18+" survive
     * as one token.
     */
    private val NON_TOKEN_REGEX = Regex("[^A-Z0-9+]+")
}
