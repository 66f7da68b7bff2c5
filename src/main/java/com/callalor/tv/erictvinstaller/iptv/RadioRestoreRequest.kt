package com.callalor.tv.erictvinstaller.iptv

/** Catégorie et flux radio à restaurer. */
data class RadioRestoreRequest(
    val categoryId: String?,
    val streamId: Int?,
    val expandFavorites: Boolean
)
