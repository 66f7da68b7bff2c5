/*
 * Immutable value pairing a session key with a numeric request id; equality compares both fields.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SeriesUpdateAcknowledgementAttempt(
    val sessionKey: String,
    val requestId: Long
)
