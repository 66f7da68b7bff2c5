/*
 * Adds a tie-breaker on the lowercased title to an existing hidden-media comparator.
 */
package com.callalor.tv.erictvinstaller.iptv

private fun Comparator<HiddenMediaItem>.thenByHiddenTitle(): Comparator<HiddenMediaItem> =
    thenBy { it.title.lowercase() }
