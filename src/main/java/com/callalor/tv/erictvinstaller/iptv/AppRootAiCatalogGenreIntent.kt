/*
 * Holds a genre label, its search terms and a list of ContentType values.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class AppRootAiCatalogGenreIntent(
    val label: String,
    val terms: List<String>,
    val types: List<ContentType>
)
