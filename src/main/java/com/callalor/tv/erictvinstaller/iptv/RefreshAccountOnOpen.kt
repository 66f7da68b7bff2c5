package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.remote.AccountRefreshSignal
import kotlinx.coroutines.flow.first

/**
 * Relit le compte à l'ouverture d'une ligne (mode voyage) : demande une synchronisation du compte
 * sur le bus [AccountRefreshSignal] (servie par une relecture plus récente si elle a lieu) et attend
 * son achèvement, [setVerifying] levé pendant l'attente. Rien quand [skipAccountCheck].
 */
internal suspend fun refreshAccountOnOpen(
    reason: String,
    skipAccountCheck: Boolean,
    setVerifying: (Boolean) -> Unit
) {
    if (skipAccountCheck) return
    setVerifying(true)
    try {
        val request = AccountRefreshSignal.request(reason, reuseInFlightPull = true)
        AccountRefreshSignal.completed.first(accountSeqAtLeast(request))
    } finally {
        setVerifying(false)
    }
}
