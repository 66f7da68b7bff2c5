/*
 * Second no-op suspend action taking a CoroutineScope and returning Unit.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

internal class PlaceholderSuspendActionTwo : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = Unit
}
