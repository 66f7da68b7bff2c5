/*
 * Builds an entry key from section key, entry kind and id, ignoring the index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class HomeEntryKeyBuilder(
    private val section: HomeSection
) : (Int, HomeEntry) -> String {
    override fun invoke(index: Int, entry: HomeEntry): String = "${section.key}_${entry.kind}_${entry.id}"
}
