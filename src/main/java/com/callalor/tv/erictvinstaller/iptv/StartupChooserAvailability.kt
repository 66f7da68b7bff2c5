/*
 * Decides which TMDB posters on the startup chooser exist in the subscription's catalogue and
 * keeps those verdicts in a per-type JSON cache in SharedPreferences. An entry is trusted only for
 * the catalogue revision it was built against and only while it is fresh. Local id and title
 * lookups fill entries for posters without a known one, then provider identity checks confirm or
 * reject single variants. Three effects share the in-memory movie and series caches held in the
 * availability state: a reload-and-lookup pass, a focused-poster check, and an endless background
 * rotation. Each change rewrites the whole stored cache for that type.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.XtreamRoomRepository
import com.callalor.tv.erictvinstaller.iptv.db.loadAllStreamMatchRowsPaged
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** L'entrée est connue pour cette révision de catalogue et encore fraîche (2 h vide, 12 h sinon). */
internal fun startupPreviewCacheKnown(nowMs: Long, entry: TmdbCachedEntry?, revision: Long): Boolean =
    entry != null &&
        StartupAvailabilityIdentityPolicy.cacheMatchesRevision(entry.catalogRevision, revision) &&
        StartupAvailabilityFreshnessPolicy.cacheIsFresh(entry.updatedAtMs, nowMs, entry.variants.isEmpty())

/** Année de l'affiche : celle de sa date, sinon celle de son titre. */
internal fun catalogMatchYearHint(date: String?, title: String): Int? =
    TitleNormalizer.parseYear(date) ?: TitleNormalizer.normalize(title).year

/**
 * Any one candidate title is enough. A name whose normalised key is blank never matches, so two
 * blank titles are not taken as equal.
 */
internal fun startupOfficialTitleMatches(name: String, titles: List<String>): Boolean {
    val key = TitleNormalizer.normalize(name).key
    return key.isNotBlank() && titles.any { TitleNormalizer.normalize(it).key == key }
}

/** L'identité de la liste décide, puis celle du fournisseur, sinon titre officiel et année exacte. */
internal fun startupCachedVariantConfirmsWork(
    expectedId: Int,
    expectedYear: Int?,
    baseTitleCandidates: List<String>,
    variant: TmdbCachedVariant,
): Boolean = when (ProviderWorkIdentityRule.compare(variant.listTmdbId, expectedId)) {
    ProviderWorkIdentityRule.Verdict.SAME -> true
    ProviderWorkIdentityRule.Verdict.DIFFERENT -> false
    ProviderWorkIdentityRule.Verdict.UNKNOWN -> when (
        classifyStartupProviderIdentity(expectedId, expectedYear, StartupProviderWorkIdentity(variant.confirmedTmdbId, variant.confirmedYear))
    ) {
        StartupWorkIdentityVerdict.COMPATIBLE -> true
        StartupWorkIdentityVerdict.CONTRADICTED -> false
        // Both conditions must hold, so a matching title with a year that isConfirmed rejects
        // still gives false.
        StartupWorkIdentityVerdict.UNVERIFIED -> startupOfficialTitleMatches(variant.displayName, baseTitleCandidates) &&
            StartupAvailabilityIdentityPolicy.isConfirmed(expectedId, expectedYear, variant.year)
    }
}

/**
 * This is narrower than failing the confirmation above. An unknown list id with unverified
 * provider identity is neither confirmed nor contradicted.
 */
internal fun startupCachedVariantContradicted(expectedId: Int, expectedYear: Int?, variant: TmdbCachedVariant): Boolean =
    ProviderWorkIdentityRule.compare(variant.listTmdbId, expectedId) == ProviderWorkIdentityRule.Verdict.DIFFERENT ||
        classifyStartupProviderIdentity(expectedId, expectedYear, StartupProviderWorkIdentity(variant.confirmedTmdbId, variant.confirmedYear)) ==
        StartupWorkIdentityVerdict.CONTRADICTED

/** Le cache persistant d'une empreinte ; une autre empreinte (fournisseur, version de règle) le rend vide. */
internal fun readTmdbAvailCache(prefs: SharedPreferences, key: String, fingerprint: String): Map<Int, TmdbCachedEntry> = runCatching {
    // Any parse failure anywhere in the document, including one malformed entry, turns the whole
    // result into an empty map through runCatching.
    val root = JSONObject(prefs.getString(key, null) ?: return emptyMap())
    // A stored fingerprint that differs from the current one discards every entry at once.
    if (root.optString("fingerprint") != fingerprint) return emptyMap()
    val entries = root.getJSONObject("entries")
    entries.keys().asSequence().associate { id ->
        val o = entries.getJSONObject(id)
        val variants = o.getJSONArray("variants")
        // Both missing and JSON-null fields read back as null.
        fun JSONObject.int(name: String) = if (isNull(name) || !has(name)) null else getInt(name)
        fun JSONObject.str(name: String) = if (isNull(name) || !has(name)) null else getString(name)
        // Keys are strings in JSON. A non-numeric key makes toInt throw, which empties the whole
        // cache.
        id.toInt() to TmdbCachedEntry(
            updatedAtMs = o.getLong("updatedAtMs"),
            variants = (0 until variants.length()).map { i ->
                val v = variants.getJSONObject(i)
                // The arguments are positional and must follow TmdbCachedVariant's parameter
                // order.
                TmdbCachedVariant(
                    v.getInt("streamId"), v.getString("displayName"), v.str("icon"), v.str("containerExtension"),
                    v.int("year"), v.int("confirmedTmdbId"), v.int("confirmedYear"), v.int("listTmdbId")
                )
            },
            catalogRevision = o.getLong("catalogRevision"),
            titleAliases = o.getJSONArray("titleAliases").let { a -> (0 until a.length()).map(a::getString) },
            titleLookupComplete = o.getBoolean("titleLookupComplete")
        )
    }
}.getOrDefault(emptyMap())

/**
 * Replaces the whole stored value under one key. With org.json, put with a null value removes the
 * name, so null fields are absent and read back as null.
 */
internal fun writeTmdbAvailCache(prefs: SharedPreferences, key: String, fingerprint: String, entries: Map<Int, TmdbCachedEntry>) {
    val json = JSONObject()
    for ((id, e) in entries) {
        json.put(id.toString(), JSONObject()
            .put("updatedAtMs", e.updatedAtMs)
            .put("catalogRevision", e.catalogRevision)
            .put("titleAliases", JSONArray(e.titleAliases))
            .put("titleLookupComplete", e.titleLookupComplete)
            .put("variants", JSONArray(e.variants.map { v ->
                JSONObject().put("streamId", v.streamId).put("displayName", v.displayName).put("icon", v.icon)
                    .put("containerExtension", v.containerExtension).put("year", v.year).put("confirmedTmdbId", v.confirmedTmdbId)
                    .put("confirmedYear", v.confirmedYear).put("listTmdbId", v.listTmdbId)
            })))
    }
    // apply writes asynchronously. A read straight afterwards through the same SharedPreferences
    // still sees the new value.
    prefs.edit().putString(key, JSONObject().put("fingerprint", fingerprint).put("entries", json).toString()).apply()
}

/**
 * Les flux actifs du catalogue local pour une œuvre : même identifiant TMDB de la liste, ou même
 * titre (officiel) d'une année compatible ; visibles pour le profil ; six au plus.
 */
internal suspend fun startupLocalTitleLookup(
    dao: IptvDao,
    type: ContentType,
    tmdbId: Int,
    titles: List<String>,
    year: Int?,
    visibility: ContentVisibilityState,
    titleRows: List<com.callalor.tv.erictvinstaller.iptv.db.StreamMatchRow>,
): StartupLocalTitleLookup {
    // The set of normalised non-blank keys from all candidate titles, used both to gather ids and
    // to judge each row.
    val keys = titles.map { TitleNormalizer.normalize(it).key }.filter { it.isNotBlank() }.toSet()
    // Ids come from two sources: rows tagged with this TMDB id, and title rows whose normalised
    // name matches a key. distinct() merges the overlap.
    val ids = dao.getStreamIdsByTmdbIds(type.name, listOf(tmdbId)).map { it.streamId } +
        titleRows.filter { TitleNormalizer.normalize(it.name).key in keys }.map { it.id }
    val variants = dao.getStreamsByIds(type.name, ids.distinct()).mapNotNull { row ->
        val norm = TitleNormalizer.normalize(row.name)
        val rowYear = TitleNormalizer.parseYear(row.year) ?: norm.year
        // A single disposition decides activity, title, year, profile visibility and list
        // identity; anything but VISIBLE is dropped.
        val disposition = startupCandidateDisposition(
            row.isActive, keys, norm.key, year, rowYear, ContentVisibilityFilter.isVisible(visibility, row),
            ProviderWorkIdentityRule.compare(row.tmdbId, tmdbId),
        )
        if (disposition != StartupCandidateDisposition.VISIBLE) return@mapNotNull null
        // A list id of zero or less is stored as null.
        TmdbCachedVariant(row.id, row.name, row.icon, row.containerExtension, rowYear, listTmdbId = row.tmdbId?.takeIf { it > 0 })
    }
    // For example, 8 visible variants keep the first 6 with complete = false, while exactly 6 stay
    // complete.
    return StartupLocalTitleLookup(variants.take(6), complete = variants.size <= 6)
}

/**
 * Disponibilité des affiches TMDB du portail dans le catalogue de l'abonnement : le cache persistant
 * relu au démarrage, la recherche locale de chaque affiche sans entrée connue, puis l'identité
 * demandée au fournisseur (get_vod_info / get_series_info) pour l'affiche qui a le focus d'abord,
 * puis pour les autres en arrière-plan. Chaque verdict est enregistré dans le cache persistant.
 */
@Composable
internal fun StartupChooserAvailabilityEffects(
    context: Context,
    runtime: StartupChooserRuntimeValues,
    state: StartupChooserTmdbAvailabilityState,
    playlistId: String,
    profileId: String,
    movies: List<TmdbClient.TmdbMovie>,
    series: List<TmdbClient.TmdbShow>,
    focused: StartupPosterClick?,
    serverUrl: String,
    username: String,
    password: String,
    userAgent: String,
) {
    val prefs = runtime.prefs
    val fingerprint = runtime.tmdbAvailFingerprint
    val vodRevision = CatalogGenerationStore.read(prefs, playlistId, "vod")
    val seriesRevision = CatalogGenerationStore.read(prefs, playlistId, "series")
    // Revisions of zero or less count as absent here and in every effect below. With both absent,
    // or with no playlist, nothing runs.
    if (playlistId.isBlank() || (vodRevision <= 0L && seriesRevision <= 0L)) return
    val dao = remember(playlistId) { XtreamRoomRepository(AppDatabase.get(context, playlistId)).dao() }
    val visibility = remember(profileId, playlistId) { ContentVisibilityFilter.load(prefs, profileId, playlistId) }
    fun cacheOf(type: StartupPosterType) = if (type == StartupPosterType.MOVIE) state.movieAvailCache else state.seriesAvailCache
    fun keyOf(type: StartupPosterType) = if (type == StartupPosterType.MOVIE) runtime.tmdbMovieCacheKey else runtime.tmdbSeriesCacheKey
    fun revisionOf(type: StartupPosterType) = if (type == StartupPosterType.MOVIE) vodRevision else seriesRevision
    fun contentTypeOf(type: StartupPosterType) = if (type == StartupPosterType.MOVIE) ContentType.VOD else ContentType.SERIES
    // At most 18 movies and 18 series are tracked. Each carries its title and original title
    // without duplicates, plus the revision current when the list was built.
    val works = remember(movies, series, vodRevision, seriesRevision) {
        movies.take(18).map { StartupBackgroundIdentityWork(StartupFocusedIdentityInterest(StartupPosterType.MOVIE, it.id, it.title, it.releaseDate), listOfNotNull(it.title, it.originalTitle).distinct(), vodRevision) } +
            series.take(18).map { StartupBackgroundIdentityWork(StartupFocusedIdentityInterest(StartupPosterType.SERIES, it.id, it.title, it.firstAirDate), listOfNotNull(it.title, it.originalTitle).distinct(), seriesRevision) }
    }
    // rememberUpdatedState lets the long-running effects call the latest lambda. Only a non-null
    // result of startupApplyVariantIdentity is stored and persisted.
    val publish = rememberUpdatedState { type: StartupPosterType, tmdbId: Int, variant: TmdbCachedVariant, verdict: StartupWorkIdentityVerdict ->
        val cache = cacheOf(type)
        startupApplyVariantIdentity(cache[tmdbId], variant, verdict, revisionOf(type), System.currentTimeMillis())?.let {
            cache[tmdbId] = it
            writeTmdbAvailCache(prefs, keyOf(type), fingerprint, cache.toMap())
        }
        Unit
    }

    // Cache relu, puis recherche locale des affiches sans entrée connue pour la révision courante.
    LaunchedEffect(fingerprint, vodRevision, seriesRevision, works) {
        // The stored caches are reloaded first, so the pending filter below sees what was
        // persisted. Each reload bumps that type's version counter.
        syncStartupChooserAvailabilityCaches(
            prefs, runtime.tmdbMovieCacheKey, fingerprint, { state.movieAvailCacheVersion++ }, runtime.tmdbSeriesCacheKey,
            { state.seriesAvailCacheVersion++ }, vodRevision, state.movieAvailCache, seriesRevision, state.seriesAvailCache,
        )
        for (type in StartupPosterType.values()) {
            val revision = revisionOf(type)
            val cache = cacheOf(type)
            // A poster is pending when it has no entry, when its entry is for another revision, or
            // when the entry is stale.
            val pending = works.filter { it.interest.type == type && !startupPreviewCacheKnown(System.currentTimeMillis(), cache[it.interest.tmdbId], revision) }
            if (revision <= 0L || pending.isEmpty()) continue
            val found = withContext(Dispatchers.IO) {
                // All match rows of the type are loaded once and shared by every pending poster's
                // lookup.
                val rows = dao.loadAllStreamMatchRowsPaged(contentTypeOf(type).name)
                pending.associate { work ->
                    val i = work.interest
                    val lookup = startupLocalTitleLookup(dao, contentTypeOf(type), i.tmdbId, work.titles, catalogMatchYearHint(i.date, i.title), visibility, rows)
                    i.tmdbId to TmdbCachedEntry(System.currentTimeMillis(), lookup.variants, revision, emptyList(), lookup.complete)
                }
            }
            // Results are merged and written back after the IO block, in one write per type.
            cache.putAll(found)
            writeTmdbAvailCache(prefs, keyOf(type), fingerprint, cache.toMap())
        }
    }

    // L'affiche qui a le focus passe la première.
    val interest = startupFocusedIdentityInterest(focused)
    // MOVIE is only a fallback used to build the scope; the effect exits when nothing is focused.
    val focusedType = interest?.type ?: StartupPosterType.MOVIE
    // The credentials are part of the scope and of the background key, so a change of account
    // details restarts both effects.
    val credentials = listOf(serverUrl, username, password, userAgent)
    // Every field forms the effect key. A new focused poster, revision or credential cancels the
    // running check and starts another.
    val scope = StartupFocusedIdentityScope(interest, revisionOf(focusedType) > 0L, playlistId, profileId, fingerprint, revisionOf(focusedType), credentials)
    val currentScope = rememberUpdatedState(scope)
    val currentTarget = rememberUpdatedState(focused)
    // The snapshot flow below watches this entry, so a cache write for the focused poster triggers
    // the identity effect again.
    val currentCache = rememberUpdatedState(interest?.let { cacheOf(it.type)[it.tmdbId] })
    LaunchedEffect(scope) {
        if (interest == null || !scope.enabled) return@LaunchedEffect
        collectStartupFocusedIdentityCache(snapshotFlow { currentCache.value }) {
            startupFocusedTmdbIdentityEffect(
                "${interest.type.name}:${interest.tmdbId}", scope.revision, interest, catalogMatchYearHint(interest.date, interest.title),
                scope, prefs, playlistId, if (interest.type == StartupPosterType.MOVIE) "vod" else "series", profileId, visibility,
                currentScope, currentTarget, currentCache, dao, contentTypeOf(interest.type), serverUrl, username, password, userAgent, publish,
            )
        }
    }

    // Puis les autres affiches, une à la fois, à tour de rôle.
    LaunchedEffect(fingerprint, works, credentials) {
        // The rotation and budget start afresh whenever the works, fingerprint or credentials
        // change.
        val rotation = StartupBackgroundIdentityRotation()
        val budget = StartupBackgroundIdentityBudget()
        while (true) {
            val now = System.currentTimeMillis()
            // Keys look like "MOVIE:603" and are shared with the foreground requests and the
            // throttle.
            fun keyFor(w: StartupBackgroundIdentityWork) = "${w.interest.type.name}:${w.interest.tmdbId}"
            fun unconfirmed(w: StartupBackgroundIdentityWork) =
                startupFocusedIdentityUnconfirmedCache(w.interest, w.titles, cacheOf(w.interest.type)[w.interest.tmdbId], w.revision, now)
            // The chosen work must still be unconfirmed, within its budget and due by the
            // throttle. A null result makes this round idle.
            val work = rotation.next(works) { w ->
                unconfirmed(w) != null && budget.due(keyFor(w), now) && StartupFocusedIdentityRequests.throttle.isDue(keyFor(w), SystemClock.elapsedRealtime())
            }
            val entry = work?.let(::unconfirmed)
            if (work != null && entry != null) {
                val i = work.interest
                val yearHint = catalogMatchYearHint(i.date, i.title)
                // Only variants whose year or confirmed identity still leave the poster in doubt
                // are worth a provider request.
                val needing = entry.variants.filter {
                    startupFocusIdentityNeedsRequest(it.year, false, it.confirmedTmdbId, i.tmdbId, yearHint, it.confirmedYear)
                }
                // The throttle picks which stream of this poster to ask about next, so repeated
                // rounds move through the candidates.
                val streamId = StartupFocusedIdentityRequests.throttle.nextCandidate(keyFor(work), needing.map { it.streamId })
                val candidate = needing.firstOrNull { it.streamId == streamId }
                val identity = candidate?.let {
                    // Any failure of the request yields null and the round ends without
                    // publishing.
                    runCatching {
                        // stillCurrent compares the revision captured with the stored generation.
                        // hasPriority yields while a foreground request for the same poster is
                        // pending.
                        resolveStartupBackgroundIdentity(
                            serverUrl, username, password, userAgent, keyFor(work), it, contentTypeOf(i.type),
                            stillCurrent = { revisionOf(i.type) == CatalogGenerationStore.read(prefs, playlistId, if (i.type == StartupPosterType.MOVIE) "vod" else "series") },
                            hasPriority = { !StartupFocusedIdentityRequests.foreground.isPending(keyFor(work)) },
                            interest = i, baseTitles = work.titles, cache = { cacheOf(i.type)[i.tmdbId] }, revision = work.revision,
                            recordRequest = { budget.inspect(keyFor(work), System.currentTimeMillis()) },
                        )
                    }.getOrNull()
                }
                if (candidate != null && identity != null) {
                    val verdict = classifyStartupProviderIdentity(i.tmdbId, yearHint, identity)
                    // An unverified answer is discarded. The candidate must also still belong to
                    // the cache entry at the moment of publishing.
                    if (verdict != StartupWorkIdentityVerdict.UNVERIFIED && startupFocusedIdentityCandidateStillCurrent(i, candidate, cacheOf(i.type)[i.tmdbId], work.revision, System.currentTimeMillis())) {
                        // The confirmed id is kept only when positive and the year only within
                        // 1800..2200, so a year of 0 is stored as null.
                        publish.value(i.type, i.tmdbId, candidate.copy(confirmedTmdbId = identity.tmdbId?.takeIf { it > 0 }, confirmedYear = identity.year?.takeIf { it in 1800..2200 }), verdict)
                    }
                }
            }
            // The wait depends on the low-RAM mode and on whether this round found any work.
            delay(startupBackgroundIdentityDelayMs(runtime.lowRamFireTvStartupSafeMode, idle = work == null))
        }
    }
}
