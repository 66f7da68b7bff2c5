/*
 * A singleton () -> Unit whose invoke does nothing, for callbacks that need no action.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object NoOpGroupAction : () -> Unit {
    override fun invoke() = Unit
}
