/*
 * Singleton callback that returns true on every call and reads no state.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object SearchPanelAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
