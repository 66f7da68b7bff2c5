package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.atomic.AtomicInteger

/** Compte les requêtes d'un relais vers le fournisseur, et ses refus de débit. */
class TimeshiftRequestBudget {
    val requests = AtomicInteger()
    val refusals = AtomicInteger()

    fun note() {
        requests.incrementAndGet()
    }

    fun noteRefusal() {
        refusals.incrementAndGet()
    }

    companion object {
        /** HTTP 429 : le fournisseur refuse pour trop de requêtes. */
        fun isRateRefusal(code: Int): Boolean = code == 429
    }
}
