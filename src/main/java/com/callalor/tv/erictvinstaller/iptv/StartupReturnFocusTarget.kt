package com.callalor.tv.erictvinstaller.iptv

/** Portal controls that can own D-pad focus on return. */
enum class StartupReturnFocusTarget {
    PROFILE,
    ACCOUNT,
    SUBSCRIPTIONS,
    MOVIE_POSTERS,
    SERIES_POSTERS,
    TOOLS,
    DNS
}
