package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.remote.AccountRefreshRequest

/**
 * Matches once the sequence reaches the request's seq; equality already counts.
 */
internal fun accountSeqAtLeast(request: AccountRefreshRequest): suspend (Long) -> Boolean = { seq -> seq >= request.seq }

/** The answers [SubscriptionTravelModeClient.parseOutcome] gives when the server accepted the toggle. */
internal fun isTravelModeSuccessMessage(message: String): Boolean =
    message.trim() == "Mode voyage activé." || message.trim() == "Mode voyage désactivé."
