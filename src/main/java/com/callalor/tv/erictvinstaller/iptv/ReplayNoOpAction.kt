/*
 * A shared callback that does nothing, for places that need a () -> Unit but must take no action.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object ReplayNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
