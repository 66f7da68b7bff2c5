/*
 * Pairs an optional error message with the number of items handled in one batch.
 */
package com.callalor.tv.erictvinstaller.iptv

data class XtreamStreamBatchResult(
    val error: String?,
    val itemCount: Int,
)
