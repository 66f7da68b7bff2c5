package com.callalor.tv.erictvinstaller.iptv

/**
 * Position of a poster within its grid group, used to restore the selection.
 */
data class PosterGridRestoreContext(
    val entryId: Int,
    val groupKey: String,
    val entryIndex: Int,
    val entryCount: Int,
    val selectionIndex: Int? = null,
    val realCategoryId: Int? = null
)
