/*
 * Immutable home section: a keyed, titled list of HomeEntry items.
 */
package com.callalor.tv.erictvinstaller.iptv

data class HomeSection(
    val key: String,
    val title: String,
    val items: List<HomeEntry>,
    val effectiveDateParis: String? = null,
)
