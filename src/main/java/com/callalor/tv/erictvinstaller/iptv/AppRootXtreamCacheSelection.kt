/*
 * Holds a target index and a selected category index as one value.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AppRootXtreamCacheSelection(
    val targetIndex: Int,
    val selectedCatIndex: Int
)
