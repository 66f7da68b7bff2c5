/*
 * Result record: an applied flag, a count, and optional error and warning messages.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ServerSubscriptionsApplyResult(
    val applied: Boolean,
    val count: Int,
    val error: String? = null,
    val warning: String? = null,
)
