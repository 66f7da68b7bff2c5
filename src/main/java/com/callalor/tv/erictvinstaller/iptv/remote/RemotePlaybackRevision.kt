/*
 * Wraps one millisecond timestamp; as a data class, equal timestamps compare equal.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

data class RemotePlaybackRevision(val updatedAtMs: Long)
