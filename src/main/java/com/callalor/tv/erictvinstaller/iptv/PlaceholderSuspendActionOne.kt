/*
 * Suspend action of the shared function type that does nothing and returns Unit.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

/** Action suspend vide. */
internal class PlaceholderSuspendActionOne : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = Unit
}
