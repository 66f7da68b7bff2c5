/*
 * Holds a file-private callback that takes no arguments and does nothing.
 */
package com.callalor.tv.erictvinstaller.iptv

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
