/*
 * A function from Int that ignores its argument and always returns null.
 */
package com.callalor.tv.erictvinstaller.iptv

private object VideoPlaybackNullIntLambda : (Int) -> Nothing? {
    override fun invoke(p1: Int): Nothing? = null
}
