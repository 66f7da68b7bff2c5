/*
 * Holds fixed settings for video-on-demand playback: player name, retry count, tick interval,
 * buffer durations, back-buffer options and thresholds for detecting a stuck seek. The buffer size
 * in bytes is taken from ExoLivePolicy.
 */
package com.callalor.tv.erictvinstaller.iptv

object ExoVodPolicy {
    const val PLAYER_NAME = "EricTV-vod"
    const val HTTP_MIN_LOADABLE_RETRY_COUNT = 3
    const val TIME_TICK_MS = 500L

    const val MIN_BUFFER_MS = 15_000
    const val MAX_BUFFER_MS = 40_000
    const val BUFFER_FOR_PLAYBACK_MS = 2_000
    const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 4_000
    const val BACK_BUFFER_MS = 0

    fun targetBufferBytes(): Int = ExoLivePolicy.targetBufferBytes()

    const val PRIORITIZE_TIME_OVER_SIZE = false
    const val RETAIN_BACK_BUFFER_FROM_KEYFRAME = false

    const val SEEK_STUCK_RESCUE_MS = 6_000L
    const val SEEK_STUCK_MIN_AHEAD_MS = 3_000L
}
