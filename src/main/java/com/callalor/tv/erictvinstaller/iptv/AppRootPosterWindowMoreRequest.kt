/*
 * Asks for more of a category's poster window, up to a target count.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AppRootPosterWindowMoreRequest(
    val categoryId: Int,
    val requestedVisibleCount: Int
)
