/*
 * Holds one page of StreamMatchRow results, the cursor to continue from, and the scan counters.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import com.callalor.tv.erictvinstaller.iptv.StartupCandidatePageCursor

internal data class StartupAvailabilityCandidatePage(
    val rows: List<StreamMatchRow>,
    val next: StartupCandidatePageCursor,
    val exhausted: Boolean,
    val examined: Int,
    val recentIds: List<Int>
)
