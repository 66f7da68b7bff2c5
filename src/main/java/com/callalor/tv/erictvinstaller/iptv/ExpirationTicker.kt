/*
 * Increments the given state once right away and then every five minutes, for as long as the
 * calling coroutine stays active.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runExpirationTicker(expirationCheck: MutableState<Long>) {
    while (isActive) {
        expirationCheck.value += 1
        // Five minutes in milliseconds; the delay also ends the loop if the scope is cancelled
        // while it waits.
        delay(5 * 60 * 1000L)
    }
}
