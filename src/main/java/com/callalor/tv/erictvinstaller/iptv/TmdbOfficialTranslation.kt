/*
 * Pairs a language string with the title given for that language.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TmdbOfficialTranslation(
    val language: String,
    val title: String,
)
