/*
 * Adapts PrivateDnsGuidance.pendingHost to a suspend function of a CoroutineScope, ignoring the
 * scope and passing the stored application context.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.PrivateDnsGuidance
import kotlinx.coroutines.CoroutineScope

private class PrivateDnsHostLookup(
    private val appContext: Context
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? = PrivateDnsGuidance.pendingHost(appContext)
}
