/*
 * Module-internal row pairing a string key and title with a hidden flag.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class HomeLayoutRow(
    val key: String,
    val title: String,
    val hidden: Boolean
)
