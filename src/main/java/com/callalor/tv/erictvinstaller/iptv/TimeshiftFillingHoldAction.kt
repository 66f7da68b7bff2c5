package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Active `timeshiftFillingHold` après 400 ms si le rattrapage est en cours,
 * sinon le désactive immédiatement.
 */
internal suspend fun timeshiftFillingHoldAction(
    catchupFillingNow: Boolean,
    timeshiftFillingHold: MutableState<Boolean>,
) {
    // When filling is not happening, the hold is cleared at once with no delay.
    if (!catchupFillingNow) {
        timeshiftFillingHold.value = false
        return
    }

    // If this coroutine is cancelled during the 400 ms, the hold is never set.
    delay(400L)
    timeshiftFillingHold.value = true
}
