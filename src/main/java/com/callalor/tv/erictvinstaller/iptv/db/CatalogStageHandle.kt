package com.callalor.tv.erictvinstaller.iptv.db

import com.callalor.tv.erictvinstaller.iptv.ContentType

/** Poignée opaque pour une staging table de sync. */
data class CatalogStageHandle(
    val type: ContentType,
    val syncId: Long,
    val previousActiveCount: Int = 0,
)
