/*
 * The four kinds a HomeEntry can carry in its kind field.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class HomeEntryKind { VOD, SERIES, LIVE, RADIO }
