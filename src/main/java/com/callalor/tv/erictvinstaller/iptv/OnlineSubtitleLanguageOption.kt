/*
 * Pairs a subtitle language code with its display label.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class OnlineSubtitleLanguageOption(val code: String, val label: String)
