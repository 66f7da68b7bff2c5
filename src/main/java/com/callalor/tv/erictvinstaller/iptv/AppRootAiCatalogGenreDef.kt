/*
 * Holds a genre label and its search terms, private to this file.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class AppRootAiCatalogGenreDef(
    val label: String,
    val terms: List<String>
)
