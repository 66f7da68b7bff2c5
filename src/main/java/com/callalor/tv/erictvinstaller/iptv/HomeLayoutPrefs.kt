/*
 * File-private: an ordered key list and a hidden-key set, both empty by default.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class HomeLayoutPrefs(
    val order: List<String> = emptyList(),
    val hidden: Set<String> = emptySet()
)
