/*
 * Immutable pair of flags for the gate state, both false by default.
 */
package com.callalor.tv.erictvinstaller.iptv

data class IptvAdminPriorityUpdateGateState(
    val firstEligibleCheckCompleted: Boolean = false,
    val messageActive: Boolean = false,
)
