/*
 * Adapts the host's eligibility test into a predicate over messages. The hidden flag, preferences
 * and install baseline are fixed at construction, so callers pass only the message.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import java.util.concurrent.atomic.AtomicBoolean

private class EligibilityCheck(
    private val publicMessagesHidden: AtomicBoolean,
    private val prefs: SharedPreferences,
    private val installBaselineSort: Long,
) : (IptvAdminPriorityMessage) -> Boolean {
    /**
     * Delegates to the host with the stored arguments and returns its answer unchanged.
     */
    override fun invoke(message: IptvAdminPriorityMessage): Boolean =
        IptvAdminPriorityMessageHost.isStillEligible(
            publicMessagesHidden = publicMessagesHidden,
            prefs = prefs,
            installBaselineSort = installBaselineSort,
            message = message
        )
}
