/*
 * After the hold delay, fires onGroupLongPress only if catOkDownAt is still non-null and no
 * long-press has fired yet, setting both flags first; the suppress flag is then cleared in a
 * separate coroutine on scope.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Fires the group long-press once OK has been held down for 450 ms.
internal suspend fun checkCategoryLongPress(
    scope: CoroutineScope,
    onGroupLongPress: (String, Int) -> Unit,
    groupName: String,
    idx: Int,
    catOkDownAt: MutableState<Long?>,
    catLongPressTriggered: MutableState<Boolean>,
    catSuppressClickAfterLongPress: MutableState<Boolean>
) {
    delay(450)
    val down = catOkDownAt.value
    if (down != null && !catLongPressTriggered.value) {
        catLongPressTriggered.value = true
        catSuppressClickAfterLongPress.value = true
        onGroupLongPress(groupName, idx)
        // Launched rather than awaited, so this call returns without waiting out the reset delay.
        scope.launch {
            resetCategorySuppressClick(catSuppressClickAfterLongPress)
        }
    }
}
