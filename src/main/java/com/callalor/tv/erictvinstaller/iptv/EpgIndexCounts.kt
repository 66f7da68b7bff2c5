/*
 * Carries two Long counts, channels and programs, as one immutable value.
 */
package com.callalor.tv.erictvinstaller.iptv

data class EpgIndexCounts(val channels: Long, val programs: Long)
