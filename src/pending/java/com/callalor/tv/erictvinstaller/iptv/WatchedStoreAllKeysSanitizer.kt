/*
 * Function object passing each key to the store's content-key sanitizer.
 */
package com.callalor.tv.erictvinstaller.iptv

private class WatchedStoreAllKeysSanitizer(private val store: WatchedStore) : (String) -> String {
    override fun invoke(k: String): String = store.sanitizeContentKey(k)
}
