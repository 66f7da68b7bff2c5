package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Suites visibles après la détection d'un basculement d'adresse : ligne de
 * journal éventuelle et motif de rafraîchissement du compte.
 */
internal data class ServerAddressSwitchFollowUp(
    val journalLine: String?,
    val accountRefreshReason: String?
) {
    /**
     * Refresh depends only on the reason being set, whether or not there is a journal line.
     */
    val refreshAccount: Boolean get() = accountRefreshReason != null

    companion object {
        /**
         * No journal line and no refresh.
         */
        val NONE = ServerAddressSwitchFollowUp(null, null)
    }
}
