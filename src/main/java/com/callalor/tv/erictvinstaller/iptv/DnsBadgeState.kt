/*
 * Badge states for DNS status; DnsProbeTrack starts at PENDING.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class DnsBadgeState { PENDING, OK, PARTIAL, KO }
