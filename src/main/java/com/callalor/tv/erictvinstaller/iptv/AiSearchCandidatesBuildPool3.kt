/*
 * Binds a context, playlist, DAO and content-type list into a suspend function that turns a query
 * string into catalog streams.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal class AiSearchCandidatesBuildPool3(
    private val context: Context,
    private val playlistId: String,
    private val catalogDao: IptvDao,
    private val types: List<ContentType>,
) : suspend (String) -> List<StreamEntity> {
    /**
     * Only the query changes from call to call; every other argument, including the constant 48,
     * is fixed at construction.
     */
    override suspend fun invoke(query: String): List<StreamEntity> =
        searchNormalizedCatalog(context, playlistId, catalogDao, query, 48, types)
}
