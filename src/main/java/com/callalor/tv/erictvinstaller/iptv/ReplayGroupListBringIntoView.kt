/*
 * Suspends while the enclosing scrollable containers scroll the group list into view.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.relocation.BringIntoViewRequester

private suspend fun replayGroupListBringIntoView(biv: BringIntoViewRequester) {
    biv.bringIntoView()
}
