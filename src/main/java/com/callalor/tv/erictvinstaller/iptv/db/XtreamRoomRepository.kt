package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.withTransaction
import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.XtreamCategory
import com.callalor.tv.erictvinstaller.iptv.XtreamStream
import kotlin.jvm.internal.Ref

/**
 * The catalogue database of one playlist with its write helpers (the functions of this package
 * that take it as `repository`). Each write runs in one transaction.
 */
class XtreamRoomRepository(val db: AppDatabase) {
    val dao: IptvDao = db.iptvDao()

    fun dao(): IptvDao = dao

    suspend fun saveCategories(type: ContentType, cats: List<XtreamCategory>) =
        db.withTransaction { saveCategories(this, type, cats, System.currentTimeMillis()) }

    suspend fun mergeCategoryStreams(type: ContentType, categoryId: Int, fresh: List<XtreamStream>) =
        db.withTransaction { mergeCategoryStreams(type, this, categoryId, fresh) }

    suspend fun replaceAllStreams(typeKey: String, entities: Sequence<StreamEntity>, chunkSize: Int, upsertMs: Ref.LongRef) =
        db.withTransaction { replaceAllStreams(this, typeKey, System.currentTimeMillis(), entities, chunkSize, upsertMs) }

    /** Fills the sort-title keys still empty, 500 rows at a time. */
    suspend fun ensureMediaSortKeys(type: ContentType) {
        while (true) {
            val missing = dao.getStreamsMissingSortTitleKey(type.name, 500)
            if (missing.isEmpty()) return
            db.withTransaction { ensureMediaSortKeys(missing, this, type) }
        }
    }

    suspend fun clearCatalogCacheForTypes(types: List<ContentType>) =
        db.withTransaction { clearCatalogCacheForTypes(types, this) }

    suspend fun existingStreamsById(typeKey: String, ids: List<Int>): Map<Int, StreamEntity> =
        ids.chunked(900).flatMap { dao.getStreamsByIdsAnyState(typeKey, it) }.associateBy { it.id }

    /**
     * The portal's date when it gives one; otherwise the stored one. A stream new to an existing
     * catalogue counts as added now, while the first fill of a catalogue leaves it unknown.
     */
    fun effectiveAddedAtMs(
        serverEpochMs: Long?,
        existingAddedAtMs: Long?,
        hadExistingRow: Boolean,
        playlistCacheExisted: Boolean,
        nowMs: Long
    ): Long? = serverEpochMs ?: existingAddedAtMs ?: if (!hadExistingRow && playlistCacheExisted) nowMs else null

    /** Rebuilds the `streams_fts` rows of [type] from its active streams (no-op without FTS). */
    fun refreshStreamSearchFts(type: ContentType) {
        val sql = db.openHelper.writableDatabase
        runCatching {
            sql.execSQL("DELETE FROM streams_fts WHERE rowid IN (SELECT rowid FROM streams WHERE type = ?)", arrayOf(type.name))
            sql.execSQL("INSERT INTO streams_fts(rowid, name) SELECT rowid, name FROM streams WHERE type = ? AND is_active = 1", arrayOf(type.name))
            clearOptionalStreamSearchFtsForTypes(sql, listOf(type.name))
        }
    }

    fun refreshStreamSearchFtsIfEmpty(type: ContentType) {
        val empty = runCatching {
            db.openHelper.readableDatabase.query(
                "SELECT 1 FROM streams_fts WHERE rowid IN (SELECT rowid FROM streams WHERE type = ?) LIMIT 1",
                arrayOf(type.name)
            ).use { !it.moveToFirst() }
        }.getOrDefault(false)
        if (empty) refreshStreamSearchFts(type)
    }
}
