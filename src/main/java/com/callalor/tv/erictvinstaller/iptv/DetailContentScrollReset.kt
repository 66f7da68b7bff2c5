/*
 * Suspend action that moves the detail content ScrollState back to offset 0.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState

import kotlinx.coroutines.CoroutineScope

/** Remet le scroll vers le haut. */
internal class DetailContentScrollReset(
    private val detailContentScroll: ScrollState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The jump is immediate rather than animated, and the received scope is not used.
        detailContentScroll.scrollTo(0)
    }
}
