/*
 * Sidebar group entry: label, selection index, and optional real category index and id.
 */
package com.callalor.tv.erictvinstaller.iptv

data class FrozenSidebarGroupSpec(
    val label: String,
    val selectionIndex: Int,
    val realCategoryIndex: Int? = null,
    val realCategoryId: Int? = null,
)
