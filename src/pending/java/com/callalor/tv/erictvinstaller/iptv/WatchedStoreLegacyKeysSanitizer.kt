/*
 * Wraps the store's sanitizeContentKey as a plain string-to-string function.
 */
package com.callalor.tv.erictvinstaller.iptv

private class WatchedStoreLegacyKeysSanitizer(private val store: WatchedStore) : (String) -> String {
    override fun invoke(k: String): String = store.sanitizeContentKey(k)
}
