/*
 * Gives each credit a null content type; indexing items still throws on bad indexes.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class CreditItemType(
    private val items: List<com.callalor.tv.erictvinstaller.iptv.TmdbClient.TmdbPersonCredit>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
