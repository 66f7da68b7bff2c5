/*
 * Predicate keeping only keys that contain a non-whitespace character.
 */
package com.callalor.tv.erictvinstaller.iptv

private val WatchedTransportKeyNotBlank = { key: String -> key.isNotBlank() }
