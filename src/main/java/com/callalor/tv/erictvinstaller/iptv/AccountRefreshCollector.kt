package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.callalor.tv.erictvinstaller.iptv.remote.AccountRefreshRequest
import com.callalor.tv.erictvinstaller.iptv.remote.AccountRefreshSignal
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

// Collecteur des demandes de synchro du compte (signal `accountRefresh`) : attend la
// vérification en cours, réserve la demande, puis lance la synchro sauf si une relecture
// plus récente l'a déjà servie.
internal class AccountRefreshCollector(
    private val activeCheckJob: MutableState<Job?>,
    guardForceCheck: State<() -> Job?>
) : FlowCollector<AccountRefreshRequest> {
    private val guardForceCheckRef = guardForceCheck
    override suspend fun emit(request: AccountRefreshRequest) {
        if (!AccountRefreshSignal.isPending(request)) return
        // Waits for a running check to finish before reserving, so the request is judged after its
        // result.
        activeCheckJob.value?.takeIf { it.isActive }?.join()
        // La demande n'est traitée que si ce collecteur en obtient la réservation.
        // `markCompleted` est appelé une seule fois : `true` si la synchro a été lancée ou
        // déjà servie, `false` sinon.
        if (!AccountRefreshSignal.markHandled(request)) return
        // This stays false if anything throws before a job starts, so `markCompleted` reports the
        // request as not handled.
        var handled = false
        try {
            // A fresh pull received while waiting counts as handled without starting a job.
            if (AccountRefreshSignal.servedByLaterPull(request)) {
                handled = true
                android.util.Log.i("EricTV.Voyage", "synchronisation du compte non relancée (relecture fraîche reçue pendant l'attente) : ${request.reason}")
                return
            }
            val job = guardForceCheckRef.value()
            handled = job != null
            android.util.Log.i("EricTV.Voyage", if (handled) {
                "synchronisation du compte lancée : ${request.reason}"
            } else {
                "synchronisation du compte non lancée (boîtier occupé ou compte non géré) : ${request.reason}"
            })
            if (job == null) {
                return
            }
            // Joining keeps this collector busy until the sync ends, and `markCompleted` then runs
            // in `finally`.
            job.join()
        } finally {
            AccountRefreshSignal.markCompleted(request, handled)
        }
    }
}
