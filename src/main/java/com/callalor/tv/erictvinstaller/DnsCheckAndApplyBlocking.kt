/*
 * Forwards to DnsRemoteCommand.checkAndApplyBlocking, passing the application context rather than
 * the caller's context.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context

internal fun checkAndApplyDnsBlocking(context: Context, foregroundSession: ForegroundNetworkSession) {
    DnsRemoteCommand.checkAndApplyBlocking(context.applicationContext, foregroundSession)
}
