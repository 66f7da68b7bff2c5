/*
 * Groups three millisecond limits: backward jump, forward jump, and video PTS slack.
 */
package com.callalor.tv.erictvinstaller.iptv

data class JumpThresholds(
    val backwardMs: Long,
    val forwardMs: Long,
    val videoPtsSlackMs: Long
)
