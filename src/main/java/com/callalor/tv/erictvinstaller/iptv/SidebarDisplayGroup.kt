/*
 * Immutable value for one sidebar group: its label, selection index, entries with a count, and
 * optional preview, category links and status label.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class SidebarDisplayGroup(
    val label: String,
    val selectionIndex: Int,
    val entries: List<PosterEntry>,
    val count: Int,
    val preview: PosterEntry? = null,
    val realCategoryIndex: Int? = null,
    val realCategoryId: Int? = null,
    val statusLabel: String? = null
)
