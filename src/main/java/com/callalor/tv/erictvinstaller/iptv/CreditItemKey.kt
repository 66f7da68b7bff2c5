/*
 * Builds a lazy-list item key by passing each index and its credit from items to key.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class CreditItemKey(
    private val key: (Int, com.callalor.tv.erictvinstaller.iptv.TmdbClient.TmdbPersonCredit) -> Any,
    private val items: List<com.callalor.tv.erictvinstaller.iptv.TmdbClient.TmdbPersonCredit>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
