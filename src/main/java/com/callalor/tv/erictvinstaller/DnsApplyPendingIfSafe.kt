/*
 * Forwards to DnsRemoteCommand.applyPendingIfSafe, passing the application context rather than the
 * caller's context.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context

internal fun applyDnsPendingIfSafe(context: Context, foregroundSession: ForegroundNetworkSession) {
    DnsRemoteCommand.applyPendingIfSafe(context.applicationContext, foregroundSession)
}
