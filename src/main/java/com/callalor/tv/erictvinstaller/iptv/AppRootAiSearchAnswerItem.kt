/*
 * Carries a required title plus four optional text fields that default to empty.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AppRootAiSearchAnswerItem(
    val title: String,
    val subtitle: String = "",
    val reason: String = "",
    val contentType: String = "",
    val streamKey: String = ""
)
