/*
 * Wraps awaitColdStartNonCriticalDelay as a suspend function of a millisecond delay, bound to the
 * given actions.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ColdStartDelayAction(
    private val actions: AppRootColdStartActions,
) : suspend (Long) -> Unit {
    override suspend fun invoke(delayMillis: Long) {
        awaitColdStartNonCriticalDelay(actions, delayMillis)
    }
}
