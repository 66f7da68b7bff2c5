/*
 * Ignores any argument and always returns null for every value.
 */
package com.callalor.tv.erictvinstaller.iptv

private object RadioBgNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
