/*
 * Combines two flags, focus and clear, into one immutable value.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TravelRowRefocusStep(val focus: Boolean, val clear: Boolean)
