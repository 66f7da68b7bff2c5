/*
 * Lists which catalogue a popularity search should cover.
 */
package com.callalor.tv.erictvinstaller.iptv

internal enum class AppRootPopularitySearchIntent {
    MOVIES,
    SERIES,
    BOTH
}
