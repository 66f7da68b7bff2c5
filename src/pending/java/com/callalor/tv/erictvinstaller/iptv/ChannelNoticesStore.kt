/*
 * Holds the channel notices from the latest heartbeat and finds the first notice whose keys match
 * a channel name. The list sits in a volatile field, and the observable version counter rises only
 * when a heartbeat changes the list, so readers recompose only on real changes.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray

object ChannelNoticesStore {
    @Volatile
    private var current: List<ChannelNotice> = emptyList()

    // Bumped whenever the notice list changes so that observers recompose.
    var version by mutableStateOf(0)
        private set

    fun current(): List<ChannelNotice> = current

    fun onHeartbeat(remoteChannelNotices: JSONArray?) {
        // A null array gives an empty list, which clears all notices.
        val next = remoteChannelNotices?.let(::parseChannelNotices).orEmpty()
        if (next == current) return
        current = next
        version += 1
    }

    fun noticeFor(channelName: String?): ChannelNotice? {
        val notices = current
        if (notices.isEmpty()) return null
        val key = normalizeChannelNoticeKey(channelName.orEmpty())
        if (key.isEmpty()) return null
        return notices.firstOrNull { notice ->
            notice.channelKeys.any { noticeKey -> channelNoticeKeyMatches(noticeKey, key) }
        }
    }

    fun clearForTests() {
        current = emptyList()
        version = 0
    }
}
