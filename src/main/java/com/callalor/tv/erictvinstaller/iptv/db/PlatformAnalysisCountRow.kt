package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo

/** Conteggio delle analisi per piattaforma. */
data class PlatformAnalysisCountRow(
    @ColumnInfo(name = "platform_key") val platformKey: String?,
    @ColumnInfo(name = "itemCount") val itemCount: Int
)
