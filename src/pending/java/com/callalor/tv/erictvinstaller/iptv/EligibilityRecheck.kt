/*
 * Holds the hidden flag, preferences and baseline sort value, and answers for each message by
 * asking the host whether it is still eligible.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import java.util.concurrent.atomic.AtomicBoolean

private class EligibilityRecheck(
    private val publicMessagesHidden: AtomicBoolean,
    private val prefs: SharedPreferences,
    private val installBaselineSort: Long,
) : (IptvAdminPriorityMessage) -> Boolean {
    /**
     * Gives the same answer as EligibilityCheck for the same stored arguments and message.
     */
    override fun invoke(message: IptvAdminPriorityMessage): Boolean =
        IptvAdminPriorityMessageHost.isStillEligible(
            publicMessagesHidden = publicMessagesHidden,
            prefs = prefs,
            installBaselineSort = installBaselineSort,
            message = message
        )
}
