/*
 * Gives one playlist's Xtream catalogue a single entry point: reads and refreshes go to the loader
 * functions of this package, and catalogue writes run under the mutex XtreamCatalogSyncCoordinator
 * hands out for this playlist and content type. Each portal call first builds an XtreamApi from
 * the playlist saved in shared preferences. Refresh bookkeeping lives in the same preferences,
 * under keys suffixed with the playlist id, such as the per-scope last full success time that the
 * startup prime reads and writes. A short-EPG cache, a negative cache and a 429 back-off live in
 * memory on each instance, and WorkManager requests schedule one-shot and periodic syncs.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.EpgProgram
import com.callalor.tv.erictvinstaller.iptv.XtreamApi
import com.callalor.tv.erictvinstaller.iptv.XtreamCategory
import com.callalor.tv.erictvinstaller.iptv.XtreamPlaylists
import com.callalor.tv.erictvinstaller.iptv.XtreamStream
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import com.callalor.tv.erictvinstaller.iptv.db.XtreamRoomRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.callalor.tv.erictvinstaller.iptv.sync.clearCatalogCacheForTypes as clearCatalogCacheForTypesOf
import com.callalor.tv.erictvinstaller.iptv.sync.fetchProgramGuideEpg as fetchProgramGuideEpgOf
import com.callalor.tv.erictvinstaller.iptv.sync.loadCategories as loadCategoriesOf
import com.callalor.tv.erictvinstaller.iptv.sync.loadStreams as loadStreamsOf
import com.callalor.tv.erictvinstaller.iptv.sync.loadStreamsForCategory as loadStreamsForCategoryOf
import com.callalor.tv.erictvinstaller.iptv.sync.refreshAllCategories as refreshAllCategoriesOf
import com.callalor.tv.erictvinstaller.iptv.sync.refreshCategory as refreshCategoryOf

private const val SERIES_FULL_CATALOG_CALL_TIMEOUT_MS = 20 * 60 * 1000L

private const val VOD_FULL_CATALOG_CALL_TIMEOUT_MS = 25 * 60 * 1000L

private const val CATEGORY_CATALOG_CALL_TIMEOUT_MS = 180_000L

private const val STARTUP_CATEGORY_MAX_ATTEMPTS = 3

const val PROGRAM_GUIDE_EPG_BUSY_ERROR = "Guide TV temporairement en attente de la mise a jour du catalogue."

private const val PROGRAM_GUIDE_HEAVY_LOCK_WAIT_MS = 5_000L


/**
 * Rebuilds the stream from a stored row: the row's fields go positionally into the XtreamStream
 * constructor, the content type comes from the caller rather than the row, and the row's isActive
 * flag travels beside it.
 */
internal fun StreamEntity.toCached(type: ContentType): XtreamRepository.CachedStream =
    XtreamRepository.CachedStream(
        XtreamStream(id, name, icon, epgChannelId, containerExtension, sortOrder, streamType, categoryId, hasCatchup, catchupDays, serverAddedAtMs, serverModifiedAtMs, updatedAtMs, year, plot, rating, genre, tmdbId, type),
        isActive,
    )

/**
 * The Xtream catalogue of one playlist ([profileId]): reads from its Room database
 * ([room]), filled from the portal under the per-type catalogue lock, and the WorkManager
 * refreshes. The loaders are the functions of this package taking it as receiver.
 */
class XtreamRepository(context: Context, val profileId: String) {
    private val appContext: Context = context.applicationContext
    private val prefs = appContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    // Opened on first use, so a repository built only to make an API client or schedule work never
    // touches the database; AppDatabase.get is asked with the playlist id.
    val room: XtreamRoomRepository by lazy { XtreamRoomRepository(AppDatabase.get(appContext, profileId)) }

    // The active flag is private and readable only through isActive().
    class CachedStream(val stream: XtreamStream, private val active: Boolean) {
        fun isActive(): Boolean = active
    }

    class EpgCache(val updatedAtMs: Long, val programs: List<EpgProgram>)

    class ProgramGuideEpgCache(
        val updatedAtMs: Long,
        val windowStartMs: Long,
        val windowEndMs: Long,
        val programs: List<EpgProgram>,
        val error: String?
    )

    internal val programGuideEpgMutex = Mutex()
    internal val programGuideEpgCacheLock = Any()
    internal val programGuideEpgCache = ProgramGuideEpgCacheMap()
    // Volatile because fetchEpgForStream reads and writes it outside any lock; while the clock is
    // below it, that method answers the rate-limit text without calling the portal.
    @Volatile internal var programGuideEpgRateLimitedUntilMs = 0L
    // 120,000 ms, two minutes; the three values below are 60,000, 300,000 and 900,000 ms.
    internal val programGuideEpgRateLimitBackoffMs = 2 * 60_000L
    internal val programGuideEpgErrorTtlMs = 60_000L
    internal val programGuideEpgEmptyTtlMs = 5 * 60_000L
    internal val programGuideEpgPositiveTtlMs = 15 * 60_000L

    // Both maps are touched only inside synchronized(epgCache), so the hit check and the negative
    // check see one consistent state.
    private val epgCache = EpgCacheMap()
    private val epgNegativeUntilMs = NegativeUntilMsMap()

    // The imports rename the package functions with an Of suffix; without the alias an unqualified
    // call here would resolve to this member and recurse, since members win over extensions.
    suspend fun loadCategories(type: ContentType): Pair<String?, List<XtreamCategory>> = loadCategoriesOf(type)

    suspend fun loadStreams(type: ContentType, categoryId: Int): Pair<String?, List<CachedStream>> = loadStreamsOf(type, categoryId)

    suspend fun loadStreamsForCategory(type: ContentType, categoryId: Int): Pair<String?, List<CachedStream>> =
        loadStreamsForCategoryOf(type, categoryId)

    /** Refreshes one category from the portal; answers an error text or null. */
    suspend fun refreshCategory(type: ContentType, categoryId: Int): String? {
        // A missing or invalid playlist answers before any lock is taken, so it never waits behind
        // a running sync.
        val api = buildApiFromPrefs() ?: return "Abonnement non configure"
        return withCatalogWriteLock(type) { refreshCategoryOf(api, type, categoryId) }
    }

    /** Refreshes every category of [type]; the sync time goes under `<type>_last_sync_ms`. */
    suspend fun refreshAllCategories(type: ContentType): String? {
        val api = buildApiFromPrefs() ?: return "Abonnement non configure"
        return withCatalogWriteLock(type) { refreshAllCategoriesOf(api, type, prefs, type.name.lowercase()) }
    }

    suspend fun clearCatalogCacheForTypes(vararg types: ContentType) = clearCatalogCacheForTypesOf(this, types)

    suspend fun ensureMediaSortKeys(type: ContentType) = room.ensureMediaSortKeys(type)

    suspend fun fetchProgramGuideEpg(streamId: Int, windowStartMs: Long, windowEndMs: Long): Pair<String?, List<EpgProgram>> =
        fetchProgramGuideEpgOf(streamId, windowStartMs, windowEndMs)

    /**
     * The next programmes of a channel from the portal's short EPG, kept 10 minutes; a channel
     * without programmes is not asked again for 5 minutes, and a 429 stops every ask for the
     * program-guide back-off.
     */
    suspend fun fetchEpgForStream(streamId: Int, limit: Int): Pair<String?, List<EpgProgram>> {
        // Read once before the network call, so a cached entry is stamped with the time the
        // request started and a negative mark runs five minutes from then.
        val now = System.currentTimeMillis()
        synchronized(epgCache) {
            // A hit needs an age from 0 up to but not including 600,000 ms and at least limit
            // programmes: 8 cached with limit 10 misses and refetches, 12 cached with limit 10
            // answers the first 10; a negative age after a clock change also misses.
            epgCache[streamId]?.takeIf { now - it.updatedAtMs in 0 until 10 * 60_000L && it.programs.size >= limit }
                ?.let { return null to it.programs.take(limit) }
            if ((epgNegativeUntilMs[streamId] ?: 0L) > now) return null to emptyList()
        }
        // Checked after both caches, so cached channels keep answering during the back-off.
        if (now < programGuideEpgRateLimitedUntilMs) return "Guide TV temporairement limite par le serveur." to emptyList()
        val api = buildApiFromPrefs() ?: return "Abonnement non configure" to emptyList()
        // The triple is error text, programmes and HTTP status; the lock is already released, so
        // the portal call does not block other cache readers.
        val (error, programs, code) = api.getShortEpg(streamId, limit)
        // A fresh clock reading, so the two minutes count from the answer rather than from the
        // start of the request.
        if (code == 429) programGuideEpgRateLimitedUntilMs = System.currentTimeMillis() + programGuideEpgRateLimitBackoffMs
        synchronized(epgCache) {
            // Only a non-empty answer without error is cached; an empty one without error sets the
            // five-minute mark, and an error leaves both maps alone so the next call retries.
            if (error == null && programs.isNotEmpty()) epgCache[streamId] = EpgCache(now, programs)
            else if (error == null) epgNegativeUntilMs[streamId] = now + 5 * 60_000L
        }
        return error to programs
    }

    /** The playlist's portal client, or null when the playlist is unknown or incomplete. */
    fun buildApiFromPrefs(): XtreamApi? {
        // No playlist with this id gives null, which callers report as "Abonnement non configure".
        val playlist = XtreamPlaylists.load(prefs).firstOrNull { it.id == profileId } ?: return null
        return XtreamApi(playlist.server, playlist.username, playlist.password, playlist.userAgent.orEmpty())
            .takeIf { it.isValidCreds() }
    }

    /**
     * Fills live and radio together (one live catalogue on the portal) when they are missing or
     * past the live refresh trigger (or [force]d); answers an error text or null.
     */
    suspend fun primeLiveAndRadio(api: XtreamApi, force: Boolean = false): String? = withCatalogWriteLock(ContentType.LIVE) {
        val now = System.currentTimeMillis()
        val last = prefs.getLong(scopedPrefsKey("live_last_full_success_ms"), 0L)
        // The skip needs all three: not forced, live categories already stored, and isDue false
        // for the saved time against LIVE_TRIGGER_MS; radio's stored state is not checked, and a
        // missing key reads as 0.
        if (!force && room.dao.getCategories(ContentType.LIVE.name).isNotEmpty() &&
            !CatalogRefreshPolicy.isDue(last, now, CatalogRefreshPolicy.LIVE_TRIGGER_MS)
        ) return@withCatalogWriteLock null
        // A live error returns before radio is tried, and on either error no success time is
        // written. Radio is refreshed while holding only the LIVE mutex.
        refreshAllCategoriesOf(api, ContentType.LIVE, prefs, "live")?.let { return@withCatalogWriteLock it }
        refreshAllCategoriesOf(api, ContentType.RADIO, prefs, "radio")?.let { return@withCatalogWriteLock it }
        // Both scopes get the same now, read before the refreshes started.
        prefs.edit().putLong(scopedPrefsKey("live_last_full_success_ms"), now)
            .putLong(scopedPrefsKey("radio_last_full_success_ms"), now).apply()
        null
    }

    /**
     * Full refresh of [type] at startup or from the foreground loop (live brings radio along),
     * skipped while its last full success is younger than [minIntervalMs]. Answers "" or an error
     * text; [progress] gets 1 at the end.
     */
    suspend fun primeStartupCatalog(type: ContentType, progress: ((Float) -> Unit)?, minIntervalMs: Long = 0L): String {
        val api = buildApiFromPrefs() ?: return "Abonnement non configure"
        // Live and radio share scopes because primeLiveAndRadio refreshes both; VOD gives ["vod"].
        val scopes = if (type == ContentType.LIVE || type == ContentType.RADIO) listOf("live", "radio") else listOf(type.name.lowercase())
        val now = System.currentTimeMillis()
        // Only the first scope's time is checked, so a radio request is judged by live's time.
        // With minIntervalMs 0 the check is skipped; when the policy says not due, the answer is
        // "" and progress is never called.
        if (minIntervalMs > 0L && !CatalogRefreshPolicy.isDue(prefs.getLong(scopedPrefsKey("${scopes[0]}_last_full_success_ms"), 0L), now, minIntervalMs)) return ""
        // force = true bypasses primeLiveAndRadio's own trigger check, the interval decision being
        // made here; it takes the LIVE lock itself and is not wrapped again, since a kotlinx Mutex
        // is not reentrant.
        val error = if (scopes.size == 2) primeLiveAndRadio(api, force = true)
            else withCatalogWriteLock(type) { refreshAllCategoriesOf(api, type, prefs, scopes[0]) }
        // On success every scope gets this call's now, overwriting the slightly later time
        // primeLiveAndRadio wrote, plus its catalog_atomic_v2 flag; on error nothing is written.
        if (error == null) prefs.edit().apply {
            for (scope in scopes) putLong(scopedPrefsKey("${scope}_last_full_success_ms"), now).putBoolean(scopedPrefsKey("${scope}_catalog_atomic_v2"), true)
        }.apply()
        // Reported even after an error, so progress reaches its end whenever a refresh was
        // attempted.
        progress?.invoke(1f)
        return error.orEmpty()
    }

    // minIntervalMs stays 0, so this always refreshes.
    suspend fun forcePrimeLiveAndRadio(progress: (Float) -> Unit): String = primeStartupCatalog(ContentType.LIVE, progress)

    // Blocks for the same lock run one at a time; a block must not take this lock again for the
    // same type, because kotlinx Mutex is not reentrant.
    suspend fun <T> withCatalogWriteLock(type: ContentType, block: suspend () -> T): T =
        XtreamCatalogSyncCoordinator.mutex(profileId, type).withLock { block() }

    fun stampCategorySync(type: ContentType, categoryId: Int) {
        // For VOD category 12 on playlist p1 the key is vod_category_last_sync_12_p1.
        prefs.edit().putLong(scopedPrefsKey("${type.name.lowercase()}_category_last_sync_$categoryId"), System.currentTimeMillis()).apply()
    }

    /** Notes when the posters of a category were last opened (poster window), per playlist. */
    fun touchCategory(type: ContentType, categoryId: Int) {
        prefs.edit().putLong(scopedPrefsKey("${type.name.lowercase()}_category_last_open_$categoryId"), System.currentTimeMillis()).apply()
    }

    /** [key] for this playlist: `<key>_<playlist id>`. */
    fun scopedPrefsKey(key: String): String = "${key}_$profileId"

    /** A one-shot sync of [type] in [delayMinutes], retried every [backoffMinutes] on failure. */
    fun scheduleLightRefresh(type: ContentType, delayMinutes: Int, backoffMinutes: Int, categoryId: Int? = null) {
        // Radio shares the LIVE tag and so the unique name xtream_oneshot_live, so radio and live
        // requests collapse into one piece of work.
        val tag = if (type == ContentType.RADIO) ContentType.LIVE.name else type.name
        val request = OneTimeWorkRequestBuilder<XtreamOneShotSyncWorker>()
            .setInitialDelay(delayMinutes.toLong(), TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.LINEAR, backoffMinutes.toLong(), TimeUnit.MINUTES)
            .setConstraints(NETWORK)
            .addTag(tag)
            .build()
        // KEEP leaves a queued or running request in place and drops this one, so a repeated call
        // does not push the delay further out.
        WorkManager.getInstance(appContext).enqueueUniqueWork("xtream_oneshot_${tag.lowercase()}", ExistingWorkPolicy.KEEP, request)
    }

    /** The XMLTV guide of the active playlist, every 12 hours. */
    fun schedulePeriodicXmltvRefresh() {
        // UPDATE replaces the spec of an existing xtream_periodic_xmltv request instead of queuing
        // a second one.
        val request = PeriodicWorkRequestBuilder<XmltvDailySyncWorker>(12, TimeUnit.HOURS)
            .setConstraints(NETWORK).addTag("XMLTV").build()
        WorkManager.getInstance(appContext)
            .enqueueUniquePeriodicWork("xtream_periodic_xmltv", ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    companion object {
        /**
         * Every request built here waits until a connected network is available.
         */
        private val NETWORK = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Live every 2 hours, VOD and series daily, for the active playlist (the workers read it). */
        fun rescheduleBackgroundSync(context: Context) {
            val wm = WorkManager.getInstance(context)
            // UPDATE keeps one request per name however often this runs.
            fun periodic(name: String, tag: String, request: PeriodicWorkRequest.Builder) {
                wm.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, request.setConstraints(NETWORK).addTag(tag).build())
            }
            periodic("xtream_live_2h", "LIVE", PeriodicWorkRequestBuilder<XtreamLiveSyncWorker>(2, TimeUnit.HOURS))
            periodic("xtream_vod_daily", "VOD", PeriodicWorkRequestBuilder<XtreamVodDailyWorker>(24, TimeUnit.HOURS))
            periodic("xtream_series_daily", "SERIES", PeriodicWorkRequestBuilder<XtreamSeriesDailyWorker>(24, TimeUnit.HOURS))
        }

        /** The active playlist's repository, or null when none is chosen. */
        fun forActivePlaylist(context: Context): XtreamRepository? =
            context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
                .getString("xtream_active_profile_id", null)?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { XtreamRepository(context, it) }
    }
}
