package com.callalor.tv.erictvinstaller.iptv

/** Resume position for paging startup candidates: query index and last row id. */
internal data class StartupCandidatePageCursor(
    val queryIndex: Int = 0,
    val afterRowId: Long = 0L
)
