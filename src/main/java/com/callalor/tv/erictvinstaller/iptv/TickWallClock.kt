/*
 * Feeds a produceState value the wall-clock millis, updated about every second until its coroutine
 * is cancelled.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

/** Publie l'heure murale chaque seconde. */
internal suspend fun ProduceStateScope<Long>.tickWallClock() {
    while (true) {
        value = System.currentTimeMillis()
        delay(1_000)
    }
}
