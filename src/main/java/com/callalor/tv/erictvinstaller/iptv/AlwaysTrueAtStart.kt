/*
 * Always returns true; serves as the left-move handler at index zero.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object AlwaysTrueAtStart : Function0<Boolean> {
    override fun invoke(): Boolean { return true }
}
