package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Scrolls this program card into view inside its parent list.
 */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun BringIntoViewRequester.bringReplayProgramIntoView() {
    // Wrapping the call here keeps the experimental opt-in out of callers.
    bringIntoView()
}
