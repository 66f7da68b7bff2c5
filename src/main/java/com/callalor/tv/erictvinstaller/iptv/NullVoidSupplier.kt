/*
 * A no-argument function typed to return Void? that always returns null.
 */
package com.callalor.tv.erictvinstaller.iptv

private object NullVoidSupplier : () -> Void? {
    override fun invoke(): Void? = null
}
