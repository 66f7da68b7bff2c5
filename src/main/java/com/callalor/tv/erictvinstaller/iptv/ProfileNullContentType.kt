/*
 * Content-type function that ignores its input and returns null.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object ProfileNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
