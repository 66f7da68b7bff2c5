/*
 * Always returns true; serves as the right-move handler at the last index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object AlwaysTrueAtEnd : Function0<Boolean> {
    override fun invoke(): Boolean { return true }
}
