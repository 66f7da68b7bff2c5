/*
 * Asks the enclosing scrollable containers to scroll the requester's element into view.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.relocation.BringIntoViewRequester

private suspend fun replayChannelBringIntoView(biv: BringIntoViewRequester) {
    biv.bringIntoView()
}
