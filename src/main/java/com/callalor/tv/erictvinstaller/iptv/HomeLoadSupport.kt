package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Sérialise l'affichage et l'écriture du cache d'accueil entre deux rafraîchissements. */
internal val homeCachePersistMutex = Mutex()

/** Sections rapides, puis les lentes dont la clé n'est pas déjà dans les rapides. */
internal fun mergeHomeSections(fast: List<HomeSection>, slow: List<HomeSection>): List<HomeSection> {
    val fastKeys = fast.mapTo(HashSet()) { it.key }
    return fast + slow.filter { it.key !in fastKeys }
}

/** Catégories déverrouillées ("<TYPE>:<cible>") regroupées par type, pour le filtre parental de l'accueil. */
internal fun ignoredHomeParentalGroupIdsByType(unlockedParentalCategories: Set<String>): Map<String, Set<String>> =
    ContentType.values().associate { it.name to appRootUnlockedCategoryTargetIds(unlockedParentalCategories, it) }
        .filterValues { it.isNotEmpty() }

/**
 * Garde la section quotidienne ("ai_selection") déjà affichée quand [list] n'en a pas : filtrée
 * comme les autres (parental puis visibilité), à sa place d'avant.
 */
internal suspend fun mergeVisibleDailySection(
    prefs: SharedPreferences,
    sectionsState: MutableState<List<HomeSection>>,
    activeUserProfileId: String,
    activePlaylistId: String,
    catalogDao: IptvDao,
    unlockedParentalCategories: Set<String>,
    list: List<HomeSection>,
): List<HomeSection> {
    if (list.any { it.key == "ai_selection" }) return list
    val current = sectionsState.value
    val index = current.indexOfFirst { it.key == "ai_selection" }
    if (index < 0) return list
    val visible = withContext(Dispatchers.IO) {
        val visibility = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
        ContentVisibilityFilter.filterHomeSections(
            visibility,
            ParentalContentFilter.filterHomeSections(
                prefs, activeUserProfileId, catalogDao, listOf(current[index]),
                ignoredHomeParentalGroupIdsByType(unlockedParentalCategories)
            )
        )
    }.firstOrNull() ?: return list
    return list.toMutableList().apply { add(index.coerceAtMost(size), visible) }
}

/** Alterne les deux listes : a0, b0, a1, b1… puis le reste de la plus longue. */
internal fun homeBgInterleave(a: List<String>, b: List<String>): List<String> {
    val out = ArrayList<String>(a.size + b.size)
    for (i in 0 until maxOf(a.size, b.size)) {
        a.getOrNull(i)?.let(out::add)
        b.getOrNull(i)?.let(out::add)
    }
    return out
}

/** Une image de fond utilisable : adresse http(s). */
internal fun homeBgIsValidImageUrl(url: String?): Boolean {
    val u = url?.trim().orEmpty()
    return u.startsWith("https://") || u.startsWith("http://")
}

/** Œuvre TMDB d'un titre du catalogue (film "movie" ou série "tv"), par titre et année. */
internal suspend fun resolveCatalogTmdbHit(
    apiKey: String,
    kind: String,
    rawName: String,
    xtreamPlot: String?,
    xtreamYear: String?,
): TmdbClient.TmdbSearchHit? {
    val year = xtreamYear?.trim()?.take(4)?.takeIf { y -> y.length == 4 && y.all { it.isDigit() } }
    val query = rawName.trim().takeIf { it.isNotEmpty() } ?: return null
    val hits = if (kind == "tv") TmdbClient.searchTvHits(apiKey, query, 1, year) else TmdbClient.searchMovieHits(apiKey, query, 1, year)
    return hits.firstOrNull()
}
