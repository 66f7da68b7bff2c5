/*
 * Value for one player-choice section, with its title, status text and active flag.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PlayerChoiceSection(
    val title: String,
    val status: String,
    val active: Boolean
)
