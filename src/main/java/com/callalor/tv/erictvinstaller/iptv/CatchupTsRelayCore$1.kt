/*
 * Supplies the current wall-clock time in milliseconds as a function object.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object CatchupTsRelayCoreTimeSource : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
