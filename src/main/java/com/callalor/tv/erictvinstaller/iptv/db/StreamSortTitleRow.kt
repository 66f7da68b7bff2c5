package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo

/** Stream whose sort-title key is still empty (IptvDao.getStreamsMissingSortTitleKey). */
data class StreamSortTitleRow(
    @ColumnInfo(name = "stream_id") val id: Int,
    val name: String,
)
