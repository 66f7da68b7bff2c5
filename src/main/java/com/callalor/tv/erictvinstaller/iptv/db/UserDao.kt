package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    @Query("SELECT * FROM favorites ORDER BY updatedAtMs DESC")
    suspend fun getFavorites(): List<FavoriteEntity>

    /**
     * Room re-emits this Flow on every write to the favorites table, even when the list is
     * unchanged.
     */
    @Query("SELECT * FROM favorites ORDER BY updatedAtMs DESC")
    fun observeFavorites(): Flow<List<FavoriteEntity>>

    /**
     * Returns null when no row has this contentKey.
     */
    @Query("SELECT * FROM favorites WHERE contentKey = :key LIMIT 1")
    suspend fun getFavorite(key: String): FavoriteEntity?

    @Query("SELECT * FROM favorites WHERE contentKey = :key LIMIT 1")
    fun observeFavorite(key: String): Flow<FavoriteEntity?>

    @Upsert
    suspend fun upsertFavorite(entity: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE contentKey = :key")
    suspend fun deleteFavorite(key: String)

    @Query("DELETE FROM favorites")
    suspend fun clearFavorites()

    @Query("SELECT * FROM playback ORDER BY updatedAtMs DESC")
    suspend fun getAllPlaybacks(): List<PlaybackEntity>

    @Query("SELECT * FROM playback ORDER BY updatedAtMs DESC")
    fun observePlaybacks(): Flow<List<PlaybackEntity>>

    @Query("SELECT * FROM playback WHERE contentKey = :key LIMIT 1")
    suspend fun getPlayback(key: String): PlaybackEntity?

    @Query("SELECT * FROM playback WHERE contentKey = :key LIMIT 1")
    fun observePlayback(key: String): Flow<PlaybackEntity?>

    /**
     * Overwrites regardless of updatedAtMs. upsertPlaybackIfNewer is the timestamp-checked
     * variant.
     */
    @Upsert
    suspend fun upsertPlayback(entity: PlaybackEntity)

    /**
     * Insère la ligne SEULEMENT si elle n'existe pas. Renvoie l'id (>0) si insérée, -1 si déjà
     * présente. Voir [upsertPlaybackIfNewer].
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPlaybackIfAbsent(entity: PlaybackEntity): Long

    /**
     * Compare-and-swap : met à jour la ligne SEULEMENT si le `updatedAtMs` distant est STRICTEMENT
     * plus récent que celui déjà stocké localement. Renvoie le nombre de lignes modifiées (1 = appliqué,
     * 0 = ignoré ou ligne absente).
     */
    @Query(
        "UPDATE playback SET contentType = :contentType, contentId = :contentId, seriesId = :seriesId, " +
            "season = :season, episode = :episode, title = :title, posterUrl = :posterUrl, " +
            "positionMs = :positionMs, durationMs = :durationMs, updatedAtMs = :updatedAtMs " +
            "WHERE contentKey = :contentKey AND :updatedAtMs > updatedAtMs"
    )
    /**
     * Equal timestamps are a no-op: a remote 1000 against a local 1000 leaves the row untouched.
     */
    suspend fun updatePlaybackIfOlder(
        contentKey: String, contentType: String, contentId: Int, seriesId: Int?, season: Int?,
        episode: Int?, title: String?, posterUrl: String?, positionMs: Long, durationMs: Long, updatedAtMs: Long
    ): Int

    /**
     * Last-writer-wins merge of a remote row. It updates if strictly newer, or inserts only if no
     * row exists. A local row that is as new or newer makes both steps do nothing.
     */
    suspend fun upsertPlaybackIfNewer(entity: PlaybackEntity) {
        if (updatePlaybackIfOlder(
                entity.contentKey, entity.contentType, entity.contentId, entity.seriesId, entity.season,
                entity.episode, entity.title, entity.posterUrl, entity.positionMs, entity.durationMs,
                entity.updatedAtMs,
            ) == 0
        ) {
            // The result is ignored. -1 here means a local row at least as new is kept.
            insertPlaybackIfAbsent(entity)
        }
    }

    /**
     * Supprime la ligne UNIQUEMENT si la version locale n'est pas plus récente que la version
     * distante. Renvoie le nombre de lignes supprimées (1 = appliqué, 0 = ignoré).
     */
    @Query("DELETE FROM playback WHERE contentKey = :key AND updatedAtMs <= :remoteUpdatedAtMs")
    suspend fun deletePlaybackIfNotNewer(key: String, remoteUpdatedAtMs: Long): Int

    /**
     * Unconditional, unlike deletePlaybackIfNotNewer: it also removes a local row newer than any
     * remote one.
     */
    @Query("DELETE FROM playback WHERE contentKey = :key")
    suspend fun deletePlayback(key: String)

    /**
     * Restricted to episodes, so rows of other types with the same seriesId value stay.
     */
    @Query("DELETE FROM playback WHERE seriesId = :seriesId AND contentType = 'EPISODE'")
    suspend fun deletePlaybackForSeries(seriesId: Int)

    /** Lignes de lecture d'un type donné (episode / movie / vod). */
    @Query("SELECT * FROM playback WHERE contentType = :contentType ORDER BY updatedAtMs DESC")
    suspend fun getPlaybacksByContentType(contentType: String): List<PlaybackEntity>

    /**
     * The most recently updated episode of the series, or null if none is stored.
     */
    @Query("SELECT * FROM playback WHERE seriesId = :seriesId AND contentType = 'EPISODE' ORDER BY updatedAtMs DESC LIMIT 1")
    suspend fun getLastPlaybackForSeries(seriesId: Int): PlaybackEntity?

    /** Supprime TOUTES les lignes de lecture d'un contentType. */
    @Query("DELETE FROM playback WHERE contentType = :contentType")
    suspend fun deletePlaybacksByContentType(contentType: String)

    /** Réinitialise les « reprendre » d'un type : supprime les reprises (fraction < seuil), garde les vus. */
    @Query("DELETE FROM playback WHERE contentType = :contentType AND positionMs > 0 AND durationMs > 0 AND positionMs * 1.0 / durationMs < :maxProgress")
    suspend fun deleteResumePlaybacksByContentType(contentType: String, maxProgress: Float)

    /** Réinitialise les « vus » d'un type : supprime les vus (fraction >= seuil), garde les reprises. */
    @Query("DELETE FROM playback WHERE contentType = :contentType AND positionMs > 0 AND durationMs > 0 AND positionMs * 1.0 / durationMs >= :minProgress")
    suspend fun deleteWatchedPlaybacksByContentType(contentType: String, minProgress: Float)

    /** Lignes de lecture des clés données dont la position est > 0. */
    @Query("SELECT * FROM playback WHERE contentKey IN (:contentKeys) AND positionMs > 0")
    suspend fun getReplayPlaybacksByKeys(contentKeys: List<String>): List<PlaybackEntity>

}
