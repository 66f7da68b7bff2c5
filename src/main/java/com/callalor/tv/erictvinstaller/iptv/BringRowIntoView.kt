/*
 * Suspends while the given requester scrolls its attached row into the visible area.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.relocation.BringIntoViewRequester

suspend fun bringRowIntoView(bringIntoViewRequester: BringIntoViewRequester) {
    bringIntoViewRequester.bringIntoView()
}
