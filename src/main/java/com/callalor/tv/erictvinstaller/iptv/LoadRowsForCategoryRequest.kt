/*
 * Loads the stream rows for the given ids from the active playlist's database and concatenates the
 * results of each chunk query. Any exception, including one thrown while opening the database,
 * yields an empty list.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

suspend fun loadRowsForCategoryRequest(
    context: Context,
    activePlaylistId: String,
    ids: List<Int>,
    request: CategoryManageRequest
): List<StreamEntity> = runCatching {
    val dao = AppDatabase.get(context, activePlaylistId).iptvDao()
    // Ids are queried in chunks of 400
    ids.chunked(400).flatMap { chunk ->
        dao.getStreamsByIdsAnyState(request.contentType.name, chunk)
    }
}.getOrDefault(emptyList())
