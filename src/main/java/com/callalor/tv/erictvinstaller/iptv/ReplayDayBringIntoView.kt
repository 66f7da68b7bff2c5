/*
 * Suspends while the enclosing scrollable containers scroll the day element into view.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.relocation.BringIntoViewRequester

private suspend fun replayDayBringIntoView(biv: BringIntoViewRequester) {
    biv.bringIntoView()
}
