/*
 * Waits 120 ms, then clears the flag set by a long press so that clicks work again. If the
 * coroutine is cancelled during the delay, the flag stays set.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class ClickSuppressResetFunction(
    private val suppressClickAfterLongPress: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        delay(120L)
        suppressClickAfterLongPress.value = false
    }
}
