/*
 * A no-argument Void? function whose invoke does nothing and always returns null.
 */
package com.callalor.tv.erictvinstaller.iptv

private object NullVoidThunk : () -> Void? {
    override fun invoke(): Void? = null
}
