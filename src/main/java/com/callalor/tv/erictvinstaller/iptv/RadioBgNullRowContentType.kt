/*
 * Returns null for every input value, ignoring what it receives.
 */
package com.callalor.tv.erictvinstaller.iptv

private object RadioBgNullRowContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
