@file:JvmName("IptvDaoKt")

package com.callalor.tv.erictvinstaller.iptv.db

private const val STREAM_MATCH_PAGE_SIZE = 2000

/**
 * Carica tutte le righe di match attive di [type], a pagine di
 * [STREAM_MATCH_PAGE_SIZE] tramite offset.
 */
suspend fun IptvDao.loadAllStreamMatchRowsPaged(type: String): List<StreamMatchRow> {
    val result = ArrayList<StreamMatchRow>()
    var offset = 0
    while (true) {
        val page = getActiveStreamMatchRowsPaged(
            type,
            STREAM_MATCH_PAGE_SIZE,
            offset
        )
        if (page.isEmpty()) break
        result.addAll(page)
        // A short page is the last one, so no extra empty query runs. The offset advances by rows
        // read.
        if (page.size < STREAM_MATCH_PAGE_SIZE) break
        offset += page.size
    }
    return result
}
