/*
 * A second singleton callback that also returns true on every call.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object SearchPanelAlwaysTrueSecond : () -> Boolean {
    override fun invoke(): Boolean = true
}
