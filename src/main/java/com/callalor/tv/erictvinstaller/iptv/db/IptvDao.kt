/*
 * Room data-access layer for a local IPTV catalogue: streams, categories, favorites, playback
 * progress, age ratings and per-stream platform analyses kept in i_streams. Nearly every stream
 * query filters by a content type string and by is_active = 1. Rows switched off by the
 * mark-inactive updates therefore drop out of listings but stay visible to the AnyState lookups
 * until deleteInactiveOlderThan removes them. Listings come as full StreamEntity rows or as light
 * projections whose selected column names must match the row classes, paged by OFFSET or by keyset
 * on id or stream_id. Flow methods re-emit when Room sees the queried tables change; suspend
 * methods run once.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.SkipQueryVerification
import kotlinx.coroutines.flow.Flow

@Dao
interface IptvDao {

    /**
     * Categories come back ordered by position, with name breaking ties, so two categories with
     * the same position appear alphabetically.
     */
    @Query("SELECT * FROM categories WHERE type = :type ORDER BY position, name")
    fun observeCategories(type: String): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories WHERE type = :type ORDER BY position, name")
    suspend fun getCategories(type: String): List<CategoryEntity>

    /**
     * Counts only active streams of the type. countStreamsAnyState below counts every row,
     * including deactivated ones.
     */
    @Query("SELECT COUNT(*) FROM streams WHERE type = :type AND is_active = 1")
    suspend fun countActiveStreams(type: String): Int

    /**
     * Gives the 1-based rank of a stream by stream_id among active streams. For example, with
     * active ids 5, 9 and 12 and streamId 9, the result is 2. This order is by stream_id, not the
     * title order used by the listings.
     */
    @Query("SELECT COUNT(*) FROM streams WHERE type = :type AND is_active = 1 AND stream_id <= :streamId")
    suspend fun countActiveStreamsUpToStream(type: String, streamId: Int): Int

    @Query("SELECT COUNT(*) FROM streams WHERE type = :type")
    suspend fun countStreamsAnyState(type: String): Int

    /**
     * Counts orphans: active streams with no category, or whose category_id has no category row of
     * the same type.
     */
    @Query("SELECT COUNT(*) FROM streams WHERE type = :type AND is_active = 1 AND (category_id IS NULL OR category_id NOT IN (SELECT category_id FROM categories WHERE type = :type))")
    suspend fun countActiveStreamsWithoutCategory(type: String): Int

    @Query("SELECT COUNT(*) FROM streams WHERE type = :type AND is_active = 1 AND category_id = :categoryId")
    suspend fun countActiveStreamsByCategory(type: String, categoryId: Int): Int

    @Query("SELECT COUNT(*) FROM streams WHERE type = :type AND is_active = 1 AND category_id = :categoryId AND stream_id <= :streamId")
    suspend fun countActiveStreamsUpToStreamInCategory(type: String, categoryId: Int, streamId: Int): Int

    /**
     * Room re-emits the whole category list whenever the streams table changes.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND category_id = :categoryId ORDER BY sort_title_key, name")
    fun observeActiveStreamsByCategory(type: String, categoryId: Int): Flow<List<StreamEntity>>

    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND category_id = :categoryId ORDER BY sort_title_key, name LIMIT :limit")
    suspend fun getActiveStreamsByCategoryLimit(type: String, categoryId: Int, limit: Int): List<StreamEntity>

    /** Pagina una categoria: evita di caricare l'intera categoria in memoria. */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND category_id = :categoryId ORDER BY sort_title_key, name LIMIT :limit OFFSET :offset")
    suspend fun getActiveStreamsByCategoryPage(type: String, categoryId: Int, limit: Int, offset: Int): List<StreamEntity>

    /** Pagina una categoria applicando sort/filtri lato Room. */
    @Query("""
        SELECT * FROM streams
        WHERE type = :type
          AND is_active = 1
          AND category_id = :categoryId
          AND (:releaseYear = '' OR COALESCE(release_date, year, '') LIKE :releaseYear || '%')
        ORDER BY
            CASE WHEN :sortMode = 'RECENT' THEN COALESCE(added_at, modified_at, updated_at) END DESC,
            CASE WHEN :sortMode = 'TITLE_DESC' THEN sort_title_key END DESC,
            CASE WHEN :sortMode NOT IN ('TITLE_DESC', 'YEAR_NEW', 'YEAR_OLD') THEN sort_title_key END ASC,
            CASE WHEN :sortMode = 'YEAR_NEW' THEN COALESCE(release_date, year) END DESC,
            CASE WHEN :sortMode = 'YEAR_OLD' THEN COALESCE(release_date, year) END ASC,
            id ASC
        LIMIT :limit OFFSET :offset
    """)
    /**
     * Each CASE yields NULL for every sort mode but its own, so that key ties on all rows and has
     * no effect. Any mode other than TITLE_DESC, YEAR_NEW or YEAR_OLD, including RECENT, also
     * sorts by title ascending, so RECENT ties fall back to title order. SQLite sorts NULL lowest,
     * so undated rows come last for YEAR_NEW and first for YEAR_OLD. An empty releaseYear disables
     * the filter; "2019" matches a release_date such as "2019-05-01" or a year of "2019". The
     * final id key keeps OFFSET pages stable.
     */
    suspend fun getActiveStreamsByCategoryPageSorted(
        type: String,
        categoryId: Int,
        sortMode: String,
        releaseYear: String,
        limit: Int,
        offset: Int
    ): List<StreamEntity>

    /**
     * Loads every active stream of the type in one list, with no limit.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 ORDER BY sort_title_key, name")
    suspend fun getAllActiveStreams(type: String): List<StreamEntity>

    /** Pagina per id, evitando OFFSET su cataloghi molto grandi. */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND id > :afterId ORDER BY id LIMIT :limit")
    suspend fun getActiveStreamsPageAfterId(type: String, afterId: Int, limit: Int): List<StreamEntity>

    /** Prime righe poster di una categoria, senza caricare l'intera entity. */
    @Query("""
        SELECT id, name, category_id, cover, rating, duration_secs, release_date, rating_5based, overview, cast_text, director
        FROM streams
        WHERE type = :type AND is_active = 1 AND category_id = :categoryId
        ORDER BY sort_title_key, name
        LIMIT :limit
    """)
    /**
     * Fills StreamPosterRow by column name, so the select list has to stay in step with that
     * class.
     */
    suspend fun getActiveStreamPosterRowsByCategoryLimit(type: String, categoryId: Int, limit: Int): List<StreamPosterRow>

    /** Pagina le righe poster attive, senza caricare l'intera entity. */
    @Query("""
        SELECT id, name, category_id, cover, rating, duration_secs, release_date, rating_5based, overview, cast_text, director
        FROM streams
        WHERE type = :type AND is_active = 1
        ORDER BY sort_title_key, name
        LIMIT :limit OFFSET :offset
    """)
    /**
     * Pages by OFFSET in title order. Titles that tie on both sort_title_key and name have no
     * further key.
     */
    suspend fun getAllActiveStreamPosterRowsPage(type: String, limit: Int, offset: Int): List<StreamPosterRow>

    /** Pagina globale con sort/filtri applicati lato Room. */
    @Query("""
        SELECT id, name, category_id, cover, rating, duration_secs, release_date, rating_5based, overview, cast_text, director
        FROM streams
        WHERE type = :type
          AND is_active = 1
          AND (:releaseYear = '' OR COALESCE(release_date, year, '') LIKE :releaseYear || '%')
        ORDER BY
            CASE WHEN :sortMode = 'RECENT' THEN COALESCE(added_at, modified_at, updated_at) END DESC,
            CASE WHEN :sortMode = 'TITLE_DESC' THEN sort_title_key END DESC,
            CASE WHEN :sortMode NOT IN ('TITLE_DESC', 'YEAR_NEW', 'YEAR_OLD') THEN sort_title_key END ASC,
            CASE WHEN :sortMode = 'YEAR_NEW' THEN COALESCE(release_date, year) END DESC,
            CASE WHEN :sortMode = 'YEAR_OLD' THEN COALESCE(release_date, year) END ASC,
            id ASC
        LIMIT :limit OFFSET :offset
    """)
    /**
     * Same sort and year-filter rules as getActiveStreamsByCategoryPageSorted, across all
     * categories of the type and returning poster projections.
     */
    suspend fun getAllActiveStreamPosterRowsPageSorted(
        type: String,
        sortMode: String,
        releaseYear: String,
        limit: Int,
        offset: Int
    ): List<StreamPosterRow>

    @Query("""
        SELECT id, name, category_id, cover, rating, duration_secs, release_date, rating_5based, overview, cast_text, director
        FROM streams
        WHERE type = :type AND is_active = 1
        ORDER BY sort_title_key, name
    """)
    /**
     * Unpaged form of the poster projection for the whole type.
     */
    suspend fun getAllActiveStreamPosterRows(type: String): List<StreamPosterRow>

    /** Tutti i canali live attivi in un unico ordine globale. */
    @Query("SELECT * FROM streams WHERE type = 'LIVE' AND is_active = 1 ORDER BY sort_title_key, name")
    suspend fun getAllActiveLiveStreamsInGlobalOrder(): List<StreamEntity>

    /** Metadata minimo dei canali live attivi. */
    @Query("""
        SELECT id, name, category_id, has_catchup, catchup_days, stream_icon AS icon
        FROM streams
        WHERE type = 'LIVE' AND is_active = 1
        ORDER BY sort_title_key, name
    """)
    /**
     * stream_icon is aliased to icon to fit LiveChannelIndexRow. The type is fixed to 'LIVE'.
     */
    suspend fun getActiveLiveChannelIndexRows(): List<LiveChannelIndexRow>

    /** Stream attivi corrispondenti agli id canale EPG indicati. */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND epg_channel_id IN (:epgChannelIds) ORDER BY sort_title_key, name")
    suspend fun getActiveStreamsByEpgChannelIds(type: String, epgChannelIds: List<String>): List<StreamEntity>

    /**
     * Matches on stream_id, not id. Ids with no active row are simply absent from the result, and
     * the rows come back in no defined order.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND stream_id IN (:ids)")
    suspend fun getStreamsByIds(type: String, ids: List<Int>): List<StreamEntity>

    /**
     * Same lookup without the is_active filter, so deactivated streams are returned too.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND stream_id IN (:ids)")
    suspend fun getStreamsByIdsAnyState(type: String, ids: List<Int>): List<StreamEntity>

    /**
     * Returns null when the type has no rows. The mark-inactive updates set updated_at, so
     * deactivations raise this value as well.
     */
    @Query("SELECT MAX(updated_at) FROM streams WHERE type = :type")
    suspend fun getMaxUpdatedAt(type: String): Long?

    @Query("SELECT MAX(updated_at) FROM streams WHERE type = :type")
    fun observeMaxUpdatedAt(type: String): Flow<Long?>

    /**
     * Returns whole column values, not just years. "2019-05-01" and "2019" are separate entries,
     * sorted as strings in descending order.
     */
    @Query("SELECT DISTINCT COALESCE(release_date, year, '') FROM streams WHERE type = :type AND is_active = 1 AND COALESCE(release_date, year, '') <> '' ORDER BY COALESCE(release_date, year, '') DESC")
    suspend fun getDistinctReleaseYears(type: String): List<String>

    /**
     * Empty and NULL sort_title_key values both count as missing, matching
     * getStreamsMissingSortTitleKey.
     */
    @Query("SELECT COUNT(*) FROM streams WHERE type = :type AND is_active = 1 AND (sort_title_key IS NULL OR sort_title_key = '')")
    suspend fun countStreamsMissingSortTitleKey(type: String): Int

    /**
     * Meant for batch backfill. After updateStreamSortTitleKey fills a row, that row leaves this
     * set, so repeated calls with the same limit move forward without an offset. Writing an empty
     * key leaves the row in the set.
     */
    @Query("SELECT stream_id, name FROM streams WHERE type = :type AND is_active = 1 AND (sort_title_key IS NULL OR sort_title_key = '') LIMIT :limit")
    suspend fun getStreamsMissingSortTitleKey(type: String, limit: Int): List<StreamSortTitleRow>

    /**
     * Updates the row with this stream_id whatever its active state.
     */
    @Query("UPDATE streams SET sort_title_key = :sortTitleKey WHERE type = :type AND stream_id = :id")
    suspend fun updateStreamSortTitleKey(type: String, id: Int, sortTitleKey: String)

    /**
     * Returns every category id stored for the type; the categories table has no active flag.
     */
    @Query("SELECT category_id FROM categories WHERE type = :type")
    suspend fun getActiveCategoryIds(type: String): List<Int>

    /**
     * Aliases map snake_case columns onto StreamMatchRow's camelCase fields.
     * loadAllStreamMatchRowsPaged calls this in pages of 2000 until it gets a short page.
     */
    @Query("SELECT stream_id AS streamId, name, stream_icon AS streamIcon, category_id AS categoryId FROM streams WHERE type = :type AND is_active = 1 ORDER BY sort_title_key, name LIMIT :limit OFFSET :offset")
    suspend fun getActiveStreamMatchRowsPaged(type: String, limit: Int, offset: Int): List<StreamMatchRow>

    /**
     * Also selects tmdbId, so each returned row carries the TMDB id it matched.
     */
    @Query("SELECT stream_id AS streamId, name, stream_icon AS streamIcon, category_id AS categoryId, provider_tmdb_id AS tmdbId FROM streams WHERE type = :type AND is_active = 1 AND provider_tmdb_id IN (:tmdbIds)")
    suspend fun getActiveStreamMatchRowsByProviderTmdbIds(type: String, tmdbIds: List<Int>): List<StreamMatchRow>

    /**
     * Includes inactive streams. One TMDB id can map to several stream ids.
     */
    @Query("SELECT provider_tmdb_id AS tmdbId, stream_id AS streamId FROM streams WHERE type = :type AND provider_tmdb_id IN (:tmdbIds)")
    suspend fun getStreamIdsByTmdbIds(type: String, tmdbIds: List<Int>): List<TmdbStreamMapping>

    /**
     * Only positive ids count, so 0 and NULL mean no TMDB id.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM streams WHERE type = :type AND provider_tmdb_id > 0 LIMIT 1)")
    suspend fun hasProviderTmdbIds(type: String): Boolean

    /**
     * Returns null both when the stream is missing and when its provider_tmdb_id is NULL.
     */
    @Query("SELECT provider_tmdb_id FROM streams WHERE type = :type AND stream_id = :id LIMIT 1")
    suspend fun getProviderTmdbIdOfStream(type: String, id: Int): Int?

    @Query("SELECT stream_id AS streamId, name, stream_icon AS streamIcon, category_id AS categoryId FROM streams WHERE type = :type AND is_active = 1 AND provider_tmdb_id = :tmdbId LIMIT :limit")
    suspend fun getActiveStreamMatchRowsByProviderTmdbId(type: String, tmdbId: Int, limit: Int): List<StreamMatchRow>

    /**
     * Deactivates categorized active streams whose category is not in validCategoryIds.
     * Uncategorized streams are left alone. An empty list expands to NOT IN (), which SQLite
     * treats as true, so every categorized active stream is switched off.
     */
    @Query("UPDATE streams SET is_active = 0, updated_at = :now WHERE type = :type AND is_active = 1 AND category_id IS NOT NULL AND category_id NOT IN (:validCategoryIds)")
    suspend fun markStreamsInactiveForMissingCategories(type: String, validCategoryIds: List<Int>, now: Long)

    /**
     * Switches off every stream in the category whose stream_id is not in ids. Rows that are
     * already inactive also get a new updated_at. An empty ids list deactivates the whole
     * category.
     */
    @Query("UPDATE streams SET is_active = 0, updated_at = :now WHERE type = :type AND category_id = :categoryId AND stream_id NOT IN (:ids)")
    suspend fun markInactive(type: String, categoryId: Int, ids: List<Int>, now: Long)

    /**
     * Leaves streams with a NULL category_id active.
     */
    @Query("UPDATE streams SET is_active = 0, updated_at = :now WHERE type = :type AND category_id IS NOT NULL")
    suspend fun markAllCategorizedStreamsInactive(type: String, now: Long)

    @Query("UPDATE streams SET is_active = 0, updated_at = :now WHERE type = :type")
    suspend fun markAllStreamsInactive(type: String, now: Long)

    /**
     * Categories and streams of the type are deleted by separate calls; no cascade from categories
     * to streams is shown here.
     */
    @Query("DELETE FROM categories WHERE type = :type")
    suspend fun deleteCategoriesForType(type: String)

    @Query("DELETE FROM streams WHERE type = :type")
    suspend fun deleteStreamsForType(type: String)

    /**
     * Only inactive rows are deleted. Rows with a NULL last_seen fail the comparison and are kept.
     */
    @Query("DELETE FROM streams WHERE type = :type AND is_active = 0 AND last_seen < :beforeMs")
    suspend fun deleteInactiveOlderThan(type: String, beforeMs: Long)

    /**
     * updated_at also changes on deactivation and backfill, so this is a last-touched order, not
     * an addition order.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 ORDER BY updated_at DESC LIMIT :limit")
    suspend fun getLatestStreams(type: String, limit: Int): List<StreamEntity>

    /**
     * Falls back to last_seen when added_at is NULL. For example, a row with no added_at and
     * last_seen 500 sorts as 500.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 ORDER BY COALESCE(added_at, last_seen) DESC LIMIT :limit")
    suspend fun getLatestStreamsByAddedAt(type: String, limit: Int): List<StreamEntity>

    /**
     * The cutoff uses the same fallback value as the sort, so included rows and their order agree.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND COALESCE(added_at, last_seen) >= :minAddedAt ORDER BY COALESCE(added_at, last_seen) DESC LIMIT :limit")
    suspend fun getStreamsAddedSince(type: String, minAddedAt: Long, limit: Int): List<StreamEntity>

    /**
     * The fallback chain is modified_at, then added_at, then last_seen.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 ORDER BY COALESCE(modified_at, added_at, last_seen) DESC LIMIT :limit")
    suspend fun getLatestStreamsByModifiedAt(type: String, limit: Int): List<StreamEntity>

    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND COALESCE(modified_at, added_at, last_seen) >= :minModifiedAt ORDER BY COALESCE(modified_at, added_at, last_seen) DESC LIMIT :limit")
    suspend fun getStreamsModifiedSince(type: String, minModifiedAt: Long, limit: Int): List<StreamEntity>

    /**
     * Also returns streams whose category name matches the query. The query goes into LIKE
     * unescaped, so % and _ inside it act as wildcards. LIKE in SQLite ignores ASCII case; LOWER
     * only applies to the column side.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND (LOWER(name) LIKE '%' || :query || '%' OR category_id IN (SELECT category_id FROM categories WHERE type = :type AND LOWER(name) LIKE '%' || :query || '%')) ORDER BY sort_title_key LIMIT :limit")
    suspend fun searchStreamsByName(type: String, query: String, limit: Int): List<StreamEntity>

    /**
     * Joins on rowid, so each streams_fts rowid must equal the rowid of its streams row. query is
     * passed as an FTS MATCH expression, so it must follow MATCH syntax.
     */
    @SkipQueryVerification // streams_fts is created by ensureOptionalStreamSearchFts, not by Room
    @Query("SELECT s.* FROM streams s JOIN streams_fts fts ON fts.rowid = s.rowid WHERE s.type = :type AND s.is_active = 1 AND streams_fts MATCH :query ORDER BY s.sort_title_key LIMIT :limit")
    suspend fun searchStreamsFullText(type: String, query: String, limit: Int): List<StreamEntity>

    /**
     * The four fields are joined with spaces before matching, so one match can span fields. For
     * example, name "Night Drama" and category "Comedy" give "night drama comedy", which matches
     * "drama comedy".
     */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND ((LOWER(COALESCE(name, '')) || ' ' || LOWER(COALESCE(category_name, '')) || ' ' || LOWER(COALESCE(plot, '')) || ' ' || LOWER(COALESCE(genre, ''))) LIKE '%' || :query || '%') ORDER BY sort_title_key LIMIT :limit")
    suspend fun searchStreamsByGenreNamePlot(type: String, query: String, limit: Int): List<StreamEntity>

    /**
     * Cast and director are joined the same way, so a match can run from the end of the cast into
     * the director.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND ((LOWER(COALESCE(cast_text, '')) || ' ' || LOWER(COALESCE(director, ''))) LIKE '%' || :query || '%') ORDER BY sort_title_key LIMIT :limit")
    suspend fun searchStreamsByCastOrDirector(type: String, query: String, limit: Int): List<StreamEntity>

    /**
     * Unpaged: loads the full active category into memory.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND is_active = 1 AND category_id = :categoryId ORDER BY sort_title_key")
    suspend fun getStreamsByCategoryAll(type: String, categoryId: Int): List<StreamEntity>

    /**
     * Returns ids of inactive streams too.
     */
    @Query("SELECT stream_id FROM streams WHERE type = :type AND category_id = :categoryId ORDER BY sort_title_key")
    suspend fun getAllStreamIdsForCategory(type: String, categoryId: Int): List<Int>

    /**
     * Looks up by stream_id in any active state.
     */
    @Query("SELECT * FROM streams WHERE type = :type AND stream_id = :id LIMIT 1")
    suspend fun getStreamById(type: String, id: Int): StreamEntity?

    @Query("UPDATE streams SET cast_text = CASE WHEN :always = 1 THEN :cast ELSE COALESCE(:cast, cast_text) END, director = CASE WHEN :always = 1 THEN :director ELSE COALESCE(:director, director) END WHERE type = :type AND stream_id = :id AND (:onlyIfRowTmdbId IS NULL OR provider_tmdb_id = :onlyIfRowTmdbId OR provider_tmdb_id = 0 OR provider_tmdb_id IS NULL)")
    suspend fun updateStreamMetadata(type: String, id: Int, `cast`: String?, director: String?, always: Boolean, onlyIfRowTmdbId: Int?)

    /**
     * REPLACE swaps in the whole new row on a key conflict, so no field of the old row survives
     * unless the new object carries it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategories(items: List<CategoryEntity>)

    /**
     * Same replace-on-conflict rule; callers must pass complete stream rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertStreams(items: List<StreamEntity>)

    /**
     * Same replace-on-conflict rule for a single age rating row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAgeRating(item: AgeRatingEntity)

    /**
     * Re-saving a favorite with a newer updatedAtMs moves it to the top of observeFavorites.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFavorite(entity: FavoriteEntity)

    /**
     * Most recently updated first. The Flow re-emits on any write to favorites.
     */
    @Query("SELECT * FROM favorites ORDER BY updatedAtMs DESC")
    fun observeFavorites(): Flow<List<FavoriteEntity>>

    @Query("SELECT * FROM favorites ORDER BY updatedAtMs DESC")
    suspend fun getFavorites(): List<FavoriteEntity>

    /**
     * Emits null while the key is absent and a row once it is stored.
     */
    @Query("SELECT * FROM favorites WHERE contentKey = :key LIMIT 1")
    fun observeFavorite(key: String): Flow<FavoriteEntity?>

    @Query("SELECT * FROM favorites WHERE contentKey = :key LIMIT 1")
    suspend fun getFavorite(key: String): FavoriteEntity?

    @Query("DELETE FROM favorites WHERE contentKey = :key")
    suspend fun deleteFavorite(key: String)

    /**
     * Replaces the whole playback row stored for the content key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPlayback(entity: PlaybackEntity)

    /**
     * Emits null until a playback row exists for the key.
     */
    @Query("SELECT * FROM playback WHERE contentKey = :key LIMIT 1")
    fun observePlayback(key: String): Flow<PlaybackEntity?>

    /**
     * One-shot form of observePlayback.
     */
    @Query("SELECT * FROM playback WHERE contentKey = :key LIMIT 1")
    suspend fun getPlayback(key: String): PlaybackEntity?

    @Query("SELECT * FROM playback")
    suspend fun getAllPlaybacks(): List<PlaybackEntity>

    /**
     * Returns the entry with the most recent updatedAtMs, or null when the series has no
     * playback.
     */
    @Query("SELECT * FROM playback WHERE seriesId = :seriesId ORDER BY updatedAtMs DESC LIMIT 1")
    suspend fun getLastPlaybackForSeries(seriesId: Int): PlaybackEntity?

    @Query("DELETE FROM playback WHERE contentKey = :key")
    suspend fun deletePlayback(key: String)

    /**
     * Removes every playback row tied to the series, whatever its content key.
     */
    @Query("DELETE FROM playback WHERE seriesId = :seriesId")
    suspend fun deletePlaybackForSeries(seriesId: Int)

    /**
     * Returns all age ratings stored for the content type.
     */
    @Query("SELECT * FROM age_rating WHERE type = :contentType")
    suspend fun getAgeRatings(contentType: String): List<AgeRatingEntity>

    /**
     * Returns only the stream ids that already have an age rating.
     */
    @Query("SELECT stream_id FROM age_rating WHERE type = :contentType")
    suspend fun getAgeRatingStreamIds(contentType: String): List<Int>

    /**
     * Ids with no age rating are simply missing from the result.
     */
    @Query("SELECT * FROM age_rating WHERE type = :contentType AND stream_id IN (:streamIds)")
    suspend fun getAgeRatingsForStreams(contentType: String, streamIds: List<Int>): List<AgeRatingEntity>

    /**
     * Replaces any existing analysis row for the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPlatformAnalysis(item: PlatformAnalysisEntity)

    /**
     * Batch form with the same replace rule.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPlatformAnalyses(items: List<PlatformAnalysisEntity>)

    /**
     * Removes every analysis of the type. The pending-refresh queries then treat all streams of
     * the type as unanalysed.
     */
    @Query("DELETE FROM i_streams WHERE type = :contentType")
    suspend fun deletePlatformAnalyses(contentType: String)

    /**
     * Returns null when the stream has no analysis row.
     */
    @Query("SELECT * FROM i_streams WHERE type = :contentType AND stream_id = :streamId LIMIT 1")
    suspend fun getPlatformAnalysis(contentType: String, streamId: Int): PlatformAnalysisEntity?

    @Query("SELECT * FROM i_streams WHERE type = :contentType AND stream_id IN (:streamIds)")
    suspend fun getPlatformAnalysesForStreams(contentType: String, streamIds: List<Int>): List<PlatformAnalysisEntity>

    /**
     * Matches only exact platform_key values; NULL keys never match.
     */
    @Query("SELECT * FROM i_streams WHERE type = :contentType AND platform_key = :platformKey")
    suspend fun getPlatformAnalysesByPlatformKey(contentType: String, platformKey: String): List<PlatformAnalysisEntity>

    /**
     * Ordered by platform, then by stream, for a grouped listing.
     */
    @Query("SELECT * FROM i_streams WHERE type = :contentType ORDER BY platform_key, stream_id")
    suspend fun getPlatformAnalyses(contentType: String): List<PlatformAnalysisEntity>

    /**
     * Picks analyses that lack an age rating, are not penciled (NULL counts as 0), have some TMDB
     * id and were last analysed before the cutoff. Oldest first, with stream_id breaking ties, so
     * a limited batch works through the backlog in a fixed order.
     */
    @Query("""
        SELECT * FROM i_streams
        WHERE type = :contentType
          AND last_analyzed_at < :retryBeforeMs
          AND COALESCE(penciled, 0) = 0
          AND age_rating IS NULL
          AND (provider_tmdb_id IS NOT NULL OR tmdb_id IS NOT NULL)
        ORDER BY last_analyzed_at ASC, stream_id ASC
        LIMIT :limit
    """)
    /**
     * A row stays pending until age_rating is set, penciled is set, or last_analyzed_at moves past
     * retryBeforeMs.
     */
    suspend fun getPendingAgeRatingPlatformAnalyses(contentType: String, retryBeforeMs: Long, limit: Int): List<PlatformAnalysisEntity>

    /**
     * The LEFT JOIN keeps streams with no analysis row; their NULL schema version makes them
     * pending. Rows below schema 3 or older than the cutoff are pending too. The predicate matches
     * getPendingPlatformRefreshStreams, so this count equals the rows that method pages through.
     */
    @Query("SELECT COUNT(*) FROM streams s LEFT JOIN i_streams a ON a.type = s.type AND a.stream_id = s.stream_id WHERE s.type = :contentType AND s.is_active = 1 AND (a.analysis_schema_version IS NULL OR a.analysis_schema_version < 3 OR a.last_analyzed_at < :retryBeforeMs) AND COALESCE(a.penciled, 0) = 0")
    suspend fun countPendingPlatformRefreshStreams(contentType: String, retryBeforeMs: Long): Int

    /**
     * IS NOT is a NULL-safe comparison, so a stream with a NULL platform_key against an analysis
     * key of "x" counts as a mismatch, where <> would give NULL and drop the row.
     */
    @Query("""
        SELECT s.* FROM streams s
        JOIN i_streams a ON a.type = s.type AND a.stream_id = s.stream_id
        WHERE s.type = :contentType
          AND s.is_active = 1
          AND a.platform_key IS NOT NULL
          AND s.platform_key IS NOT a.platform_key
          AND (:afterId <= 0 OR s.stream_id > :afterId)
        ORDER BY s.stream_id
        LIMIT :limit
    """)
    /**
     * Keyset paging: pass 0 or less to start, then the last stream_id of the previous page.
     */
    suspend fun getPlatformIdentityMismatchStreams(contentType: String, afterId: Int, limit: Int): List<StreamEntity>

    /**
     * Same keyset paging by stream_id as getPlatformIdentityMismatchStreams, over the
     * pending-refresh predicate.
     */
    @Query("SELECT s.* FROM streams s LEFT JOIN i_streams a ON a.type = s.type AND a.stream_id = s.stream_id WHERE s.type = :contentType AND s.is_active = 1 AND (a.analysis_schema_version IS NULL OR a.analysis_schema_version < 3 OR a.last_analyzed_at < :retryBeforeMs) AND COALESCE(a.penciled, 0) = 0 AND (:afterId <= 0 OR s.stream_id > :afterId) ORDER BY s.stream_id LIMIT :limit")
    suspend fun getPendingPlatformRefreshStreams(contentType: String, retryBeforeMs: Long, afterId: Int, limit: Int): List<StreamEntity>

    /**
     * Counts every analysis row of the type; it has no active filter.
     */
    @Query("SELECT COUNT(*) FROM i_streams WHERE type = :contentType")
    suspend fun countActivePlatformAnalyses(contentType: String): Int

    /**
     * Stops at the first matching row, so it is cheaper than counting.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM i_streams WHERE type = :contentType LIMIT 1)")
    suspend fun hasActivePlatformAnalyses(contentType: String): Boolean

    /**
     * Counts analysis rows for one exact platform key.
     */
    @Query("SELECT COUNT(*) FROM i_streams WHERE type = :contentType AND platform_key = :platformKey")
    suspend fun countActivePlatformAnalysesByKey(contentType: String, platformKey: String): Int

    /**
     * NULL platform keys form their own group. The itemCount alias must match
     * PlatformAnalysisCountRow's column name.
     */
    @Query("SELECT platform_key, COUNT(*) AS itemCount FROM i_streams WHERE type = :contentType GROUP BY platform_key ORDER BY itemCount DESC")
    suspend fun getActivePlatformAnalysisCounts(contentType: String): List<PlatformAnalysisCountRow>

    /**
     * Gives a stream's 1-based rank by stream_id among active streams of the platform, like
     * countActiveStreamsUpToStream.
     */
    @Query("SELECT COUNT(*) FROM streams WHERE type = :contentType AND is_active = 1 AND platform_key = :platformKey AND stream_id <= :streamId")
    suspend fun countPlatformStreamsUpToStream(contentType: String, platformKey: String, streamId: Int): Int

    @Query("""
        SELECT id, name, category_id, cover, rating, duration_secs, release_date,
               rating_5based, overview, cast_text, director FROM streams
        WHERE type = :contentType AND is_active = 1 AND platform_key = :platformKey
        ORDER BY sort_title_key, name
    """)
    /**
     * Reads platform_key from streams, not from i_streams, so it follows the stream's stored key.
     */
    suspend fun getStreamPosterRowsByPlatformKey(contentType: String, platformKey: String): List<StreamPosterRow>

    @Query("""
        SELECT id, name, category_id, cover, rating, duration_secs, release_date,
               rating_5based, overview, cast_text, director FROM streams
        WHERE type = :contentType AND is_active = 1 AND platform_key = :platformKey
        ORDER BY sort_title_key, name LIMIT :limit OFFSET :offset
    """)
    /**
     * OFFSET page of the same platform listing.
     */
    suspend fun getStreamPosterRowsByPlatformKeyPage(
        contentType: String,
        platformKey: String,
        limit: Int,
        offset: Int
    ): List<StreamPosterRow>

    @Query("""
        SELECT id, name, category_id, cover, rating, duration_secs, release_date,
               rating_5based, overview, cast_text, director FROM streams
        WHERE type = :contentType AND is_active = 1 AND platform_key = :platformKey
          AND (:releaseYear = '' OR COALESCE(release_date, year, '') LIKE :releaseYear || '%')
        ORDER BY
            CASE WHEN :sortMode = 'RECENT' THEN COALESCE(modified_at, added_at, last_seen) END DESC,
            CASE WHEN :sortMode = 'TITLE_DESC' THEN sort_title_key END DESC,
            CASE WHEN :sortMode <> 'TITLE_DESC' OR :sortMode = 'DEFAULT' THEN sort_title_key END ASC,
            name COLLATE NOCASE ASC
        LIMIT :limit OFFSET :offset
    """)
    /**
     * RECENT here uses modified_at, then added_at, then last_seen, and RECENT ties fall back to
     * title ascending. There are no year modes; every mode but TITLE_DESC sorts by title
     * ascending. Case-insensitive name is the last key.
     */
    suspend fun getStreamPosterRowsByPlatformKeyPageSorted(
        contentType: String,
        platformKey: String,
        sortMode: String,
        releaseYear: String,
        limit: Int,
        offset: Int
    ): List<StreamPosterRow>

    /** I contatori escludono il filtro NOT IN quando la lista corrispondente e' vuota. */
    @Query("""
        SELECT COUNT(*) FROM streams
        WHERE type = :contentType
          AND is_active = 1
          AND platform_key = :platformKey
          AND (:hiddenCategoryCount = 0 OR category_id IS NULL OR category_id NOT IN (:hiddenCategoryIds))
          AND (:hiddenIdCount = 0 OR stream_id NOT IN (:hiddenIds))
    """)
    /**
     * Callers pass each list's size with it, since a count of 0 skips that NOT IN. Streams without
     * a category always count. For example, hidden categories [4] with count 1 exclude streams in
     * category 4 and keep uncategorized ones.
     */
    suspend fun countVisiblePlatformStreams(
        contentType: String,
        platformKey: String,
        hiddenCategoryIds: List<Int>,
        hiddenCategoryCount: Int,
        hiddenIds: List<Int>,
        hiddenIdCount: Int
    ): Int

    /**
     * Unpaged: loads every active stream of the platform.
     */
    @Query("SELECT * FROM streams WHERE type = :contentType AND is_active = 1 AND platform_key = :platformKey ORDER BY sort_title_key, name")
    suspend fun getStreamsByPlatformKey(contentType: String, platformKey: String): List<StreamEntity>

    /**
     * First limit streams of the platform in title order.
     */
    @Query("SELECT * FROM streams WHERE type = :contentType AND is_active = 1 AND platform_key = :platformKey ORDER BY sort_title_key, name LIMIT :limit")
    suspend fun getStreamsByPlatformKeyLimited(contentType: String, platformKey: String, limit: Int): List<StreamEntity>

    /**
     * Oldest first by modified_at, then added_at, then last_seen; rows where all three are NULL
     * sort first.
     */
    @Query("SELECT * FROM streams WHERE type = :contentType AND is_active = 1 AND platform_key = :platformKey ORDER BY COALESCE(modified_at, added_at, last_seen) ASC LIMIT :limit")
    suspend fun getStreamsByPlatformKeyOldest(contentType: String, platformKey: String, limit: Int): List<StreamEntity>

    /**
     * Newest first by the same fallback chain; rows where all three are NULL sort last.
     */
    @Query("SELECT * FROM streams WHERE type = :contentType AND is_active = 1 AND platform_key = :platformKey ORDER BY COALESCE(modified_at, added_at, last_seen) DESC LIMIT :limit")
    suspend fun getStreamsByPlatformKeyRecent(contentType: String, platformKey: String, limit: Int): List<StreamEntity>
}
