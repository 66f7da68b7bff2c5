/*
 * Describes one search candidate by its key and title; the other text fields default to empty
 * strings, and watched defaults to false.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AiSearchCandidateInfo(
    val key: String,
    val title: String,
    val year: String = "",
    val genre: String = "",
    val rating: String = "",
    val program: String = "",
    val age: String = "",
    val synopsis: String = "",
    val watched: Boolean = false,
)
