package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.delay

// Ticks the single-player watchdog every 8 seconds, ignoring failures.
internal suspend fun radioBackgroundWatchdog() {
    // The first tick waits a full interval, so none runs at start.
    delay(8_000)
    while (true) {
        // A failing tick does not end the loop; the next still follows.
        runCatching { vlcSinglePlayerWatchdogTick() }
        delay(8_000)
    }
}
