package com.callalor.tv.erictvinstaller

import android.content.Context

/**
 * Always hands DnsRemoteCommand the application context rather than the given context.
 */
fun checkAndApplyDnsBlocking(context: Context, foregroundSession: ForegroundNetworkSession) {
    DnsRemoteCommand.checkAndApplyBlocking(context.applicationContext, foregroundSession)
}
