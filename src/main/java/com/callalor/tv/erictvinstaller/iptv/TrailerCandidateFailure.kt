/*
 * Reasons a trailer candidate failed; automatic attempts skip only CONFIRMED_UNAVAILABLE.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class TrailerCandidateFailure { CONFIRMED_UNAVAILABLE, ACCESS_DENIED, TRANSIENT, PLAYBACK }
