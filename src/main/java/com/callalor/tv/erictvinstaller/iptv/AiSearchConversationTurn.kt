/*
 * Holds one conversation turn, a role name and its text.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AiSearchConversationTurn(
    val role: String,
    val text: String,
)
