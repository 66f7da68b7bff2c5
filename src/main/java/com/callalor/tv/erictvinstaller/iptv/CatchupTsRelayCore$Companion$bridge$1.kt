/*
 * Private function object returning the current wall-clock time in milliseconds.
 */
package com.callalor.tv.erictvinstaller.iptv

private object CatchupTsRelayCoreBridgeTimeSource : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
