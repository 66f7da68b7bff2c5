package com.callalor.tv.erictvinstaller.iptv

/** Shared throttle and foreground priority for focused identity requests. */
internal object StartupFocusedIdentityRequests {
    /**
     * One process-wide cooldown table shared by every caller.
     */
    val throttle = StartupFocusedIdentityThrottle()

    /**
     * One holder count shared across all callers.
     */
    val foreground = StartupIdentityForegroundPriority()
}
