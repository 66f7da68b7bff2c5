/*
 * Content-type function that returns null for any value.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object PlaylistNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
