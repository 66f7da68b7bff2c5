/*
 * Waits 120 ms, then clears the suppress flag that checkCategoryLongPress sets after firing a
 * long-press.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCategorySuppressClick(catSuppressClickAfterLongPress: MutableState<Boolean>) {
    delay(120)
    catSuppressClickAfterLongPress.value = false
}
