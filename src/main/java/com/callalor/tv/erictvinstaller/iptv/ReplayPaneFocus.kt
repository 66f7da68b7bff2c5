package com.callalor.tv.erictvinstaller.iptv

/** Which replay pane should receive D-pad focus. */
enum class ReplayPaneFocus {
    CHANNELS,
    DAYS,
    PROGRAMS
}
