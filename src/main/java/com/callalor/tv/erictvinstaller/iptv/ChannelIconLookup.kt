/*
 * Exposes channel-logo lookup as a function by reading the current channelIconIndex map for each
 * call.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

private class ChannelIconLookup(
    private val channelIconIndex: MutableState<Map<Int, String>>,
) : (Int) -> String? {
    override fun invoke(channelId: Int): String? = channelIconIndex.value[channelId]
}
