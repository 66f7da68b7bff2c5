/*
 * A (Long) -> Void? function that ignores its argument and always returns null.
 */
package com.callalor.tv.erictvinstaller.iptv

private object NullLongSink : (Long) -> Void? {
    override fun invoke(p1: Long) = null
}
