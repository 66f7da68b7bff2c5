/*
 * Keeps profile data dirty if a push is pending or the revision changed during sync, for example
 * from 5 to 6.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

fun shouldKeepProfileDataDirty(
    revisionAtStart: Long,
    revisionAfterSync: Long,
    localAcknowledgementNeedsPush: Boolean
): Boolean = localAcknowledgementNeedsPush || revisionAfterSync != revisionAtStart
