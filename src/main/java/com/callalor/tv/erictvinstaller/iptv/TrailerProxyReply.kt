/*
 * Holds the three outcomes of one proxy poll: still preparing with a retry hint in milliseconds, a
 * ready response body, or failure.
 */
package com.callalor.tv.erictvinstaller.iptv

internal sealed class TrailerProxyReply {
    data class Pending(val retryAfterMs: Long) : TrailerProxyReply()
    data class Ready(val body: String) : TrailerProxyReply()
    object Failed : TrailerProxyReply()
}
