/*
 * Key ordering driven by the sync state's per-key values.
 */
package com.callalor.tv.erictvinstaller.iptv

/** Ordre des clés : récence descendante. */
private class WatchedStoreStateComparator(
    private val state: WatchedSyncState,
) : Comparator<String> {
    override fun compare(left: String, right: String): Int =
        score(right).compareTo(score(left))

    /**
     * A key absent from both maps scores 0 and sorts last; watched 5 and unwatched 9 scores 9.
     */
    private fun score(k: String): Long =
        maxOf(state.watchedKeys[k] ?: 0L, state.unwatchedKeys[k] ?: 0L)
}
