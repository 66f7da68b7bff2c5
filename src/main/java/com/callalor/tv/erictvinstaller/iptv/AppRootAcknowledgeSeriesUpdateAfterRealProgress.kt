/*
 * Invokes the given acknowledgement callback once, with no checks beforehand.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun appRootAcknowledgeSeriesUpdateAfterRealProgress(
    onSeriesUpdateAcknowledged: () -> Unit,
) {
    onSeriesUpdateAcknowledged()
}
