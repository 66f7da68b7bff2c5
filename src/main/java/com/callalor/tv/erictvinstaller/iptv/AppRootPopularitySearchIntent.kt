package com.callalor.tv.erictvinstaller.iptv

/**
 * Which catalog kinds a popularity search targets; BOTH covers movies and series.
 */
private enum class AppRootPopularitySearchIntent {
    MOVIES,
    SERIES,
    BOTH
}
