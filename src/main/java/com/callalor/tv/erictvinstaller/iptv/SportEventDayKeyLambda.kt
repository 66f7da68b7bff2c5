/*
 * Builds the item key for each live sports row by joining channel key, event name, start, duration
 * and status with ']', ignoring the index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object TvSportsFrLiveItemsKey {
    val key: (Int, TvSportsFrSnapshotStore.SportBroadcast) -> Any = { _, item ->
        buildString {
            append(item.channelKey)
            append(']')
            append(item.eventName)
            append(']')
            append(item.startMs)
            append(']')
            append(item.durationMinutes)
            append(']')
            append(item.status)
        }
    }
}
