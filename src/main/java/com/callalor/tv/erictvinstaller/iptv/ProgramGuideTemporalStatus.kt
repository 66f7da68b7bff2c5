/*
 * Three data-free statuses: PAST, LIVE and FUTURE.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class ProgramGuideTemporalStatus { PAST, LIVE, FUTURE }
