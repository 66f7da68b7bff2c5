package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/**
 * Resolve Related Streams Block — résout les streams associés.
 */
suspend fun resolveRelatedStreamsBlock(context: Context, seedTmdbTvId: Int, seriesId: Int): List<StreamEntity> =
    resolveSharedSeriesRelatedCatalogStreams(context, seedTmdbTvId, seriesId, 20)
