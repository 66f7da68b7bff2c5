/*
 * Strips leading and trailing whitespace from a key; nothing else changes.
 */
package com.callalor.tv.erictvinstaller.iptv

private val WatchedTransportKeyTrimmer = { key: String -> key.trim() }
