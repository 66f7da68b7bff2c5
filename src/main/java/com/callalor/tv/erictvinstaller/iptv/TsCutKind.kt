/*
 * Lists four timestamp kinds: PCR, audio PTS, video DTS and video PTS.
 */
package com.callalor.tv.erictvinstaller.iptv

internal enum class TsCutKind { PCR, PTS_AUDIO, DTS_VIDEO, PTS_VIDEO }
