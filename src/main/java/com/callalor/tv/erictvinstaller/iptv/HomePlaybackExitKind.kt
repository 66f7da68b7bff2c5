/*
 * The two kinds a HomePlaybackExitChoice can carry: TV or radio.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class HomePlaybackExitKind { TV, RADIO }
