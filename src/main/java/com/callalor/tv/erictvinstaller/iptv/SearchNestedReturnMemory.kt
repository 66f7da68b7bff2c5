/*
 * Holds one search snapshot until it is consumed or forgotten, or until navigation enters or
 * leaves search.
 */
package com.callalor.tv.erictvinstaller.iptv

class SearchNestedReturnMemory {
    private var snapshot: SearchNestedSnapshot? = null

    val armed: Boolean
        get() = snapshot != null

    fun arm(previous: SearchNestedSnapshot) {
        snapshot = previous
    }

    fun consume(restoresDetail: Boolean): SearchNestedSnapshot? {
        val pending = snapshot
        snapshot = null
        // The snapshot is cleared either way, but it is returned only when restoresDetail is true.
        return pending.takeIf { restoresDetail }
    }

    fun onNavigate(from: Section, to: Section) {
        // Clears only when exactly one side is SEARCH; moves within search, or between two other
        // sections, keep the snapshot.
        if ((from == Section.SEARCH) != (to == Section.SEARCH)) snapshot = null
    }

    fun forget() {
        snapshot = null
    }
}
