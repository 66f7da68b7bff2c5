/*
 * Function over a Compose state map: each call reads the latest map value and returns null for
 * unknown keys.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal class ChannelIndexLookup(
    private val channelIndexDelegate: MutableState<Map<String, Int>>
) : (String) -> Int? {

    override fun invoke(key: String): Int? = channelIndexDelegate.value[key]

}
