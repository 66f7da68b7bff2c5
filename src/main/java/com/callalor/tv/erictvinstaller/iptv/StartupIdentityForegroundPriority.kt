package com.callalor.tv.erictvinstaller.iptv

/** Counts foreground holders per key so one leave cannot clear another holder's enter. */
internal class StartupIdentityForegroundPriority {
    private val pending = HashMap<String, Int>()

    @Synchronized
    fun enter(key: String) {
        pending[key] = (pending[key] ?: 0) + 1
    }

    @Synchronized
    fun leave(key: String) {
        val remaining = (pending[key] ?: 0) - 1
        // Extra leaves never go negative. The key is removed at zero so the map stays bounded.
        if (remaining <= 0) pending.remove(key) else pending[key] = remaining
    }

    @Synchronized
    fun isPending(key: String): Boolean = (pending[key] ?: 0) > 0
}
