/*
 * Holds the resolved stream URLs and how they were obtained; the default values stand for "nothing
 * found".
 */
package com.callalor.tv.erictvinstaller.iptv

data class TrailerResolveResult(
    val sources: List<String> = emptyList(),
    val strategy: TrailerResolveStrategy = TrailerResolveStrategy.NONE,
) {
    val hasSources: Boolean get() = sources.isNotEmpty()
}
