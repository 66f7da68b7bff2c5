package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo

/** Proiezione leggera dei canali live. */
data class LiveChannelIndexRow(
    @ColumnInfo(name = "id") val id: Int,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "icon") val icon: String?,
    @ColumnInfo(name = "has_catchup") val hasCatchup: Boolean,
    @ColumnInfo(name = "catchup_days") val catchupDays: Int?,
    @ColumnInfo(name = "category_id") val categoryId: Int?
)
