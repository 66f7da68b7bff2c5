/*
 * Click callback for one poster. It first reports the entry, its index, the list size and the
 * group key, then runs the shared click handler.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class PosterEntryClickHandler(
    private val onRememberEntryOpenContext: ((PosterEntry, Int, Int, String) -> Unit)?,
    private val idx: Int,
    private val entries: List<PosterEntry>,
    private val selectedGroupStableKey: String,
    private val posterClickHandler: (PosterEntry) -> Unit,
) : (PosterEntry) -> Unit {
    override fun invoke(entry: PosterEntry) {
        // This report is optional; when it is null, only the click handler runs.
        onRememberEntryOpenContext?.invoke(
            entry,
            idx,
            entries.size,
            selectedGroupStableKey,
        )
        posterClickHandler(entry)
    }
}
