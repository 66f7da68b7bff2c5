/*
 * Holds three maps keyed by string: live channels, vod items and series items.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ParsedAll(
    val live: Map<String, List<Channel>>,
    val vod: Map<String, List<IptvItem>>,
    val series: Map<String, List<IptvItem>>
)
