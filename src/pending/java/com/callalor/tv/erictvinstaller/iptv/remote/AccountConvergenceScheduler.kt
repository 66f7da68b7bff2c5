package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log

/**
 * Adaptateur Android de [AccountConvergencePolicy] : lit l'abonnement actif et la dernière
 * consigne dans `iptv_prefs`, garde la série en mémoire, journalise et émet les demandes de
 * relecture différée du compte via [AccountRefreshSignal].
 */
object AccountConvergenceScheduler {

    private const val TAG = "EricTV.Voyage"
    private const val PREFS_NAME = "iptv_prefs"

    @Volatile
    private var state = ConvergenceState()

    /**
     * Un passage de la série ; [trigger] autorise l'ouverture d'une nouvelle série sur la
     * dernière consigne enregistrée.
     */
    @Synchronized
    fun onTick(context: Context, trigger: Boolean, nowMs: Long = System.currentTimeMillis()) {
        // Aucune série en cours et rien à déclencher : rien à faire.
        if (state.series == null && !trigger) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val active = ServerAddressAutoSwitch.currentActivePlaylist(context)
        val managed = prefs.getBoolean("iptv_remote_managed", false)
        val clientId = prefs.getString("iptv_remote_client_id", null)
        // Without management, a client id or an active playlist, no series can open. Passes for an
        // existing series still run and close it.
        val canSubmit = managed && !clientId.isNullOrBlank() && active != null
        // completedLaunched is read for the awaited seq before stepping. With awaitingSeq 0 or -1,
        // completedWithoutLaunch is false, so the value is true.
        val input = ConvergenceInput(
            nowMs = nowMs,
            subscriptionId = active?.id?.trim().orEmpty(),
            token = prefs.getString("server_addr_auto_switch_last_line_consigne", "").orEmpty(),
            servedScope = prefs.getString("server_addr_auto_switch_last_scope", "").orEmpty(),
            localTravelMode = active?.travelMode,
            trigger = trigger && canSubmit,
            completedSeq = AccountRefreshSignal.completed.value,
            servedTravelActive = ServerAddressAutoSwitch.decodeTravelActive(
                prefs.getString("server_addr_auto_switch_last_travel_active", "")
            ),
            // Relecture en attente terminée sans avoir été lancée (boîtier occupé) ?
            completedLaunched = AccountRefreshSignal.completedWithoutLaunch(
                state.series?.awaitingSeq ?: 0L
            ).not(),
        )

        val outcome = AccountConvergencePolicy.step(state, input)
        outcome.journal.forEach { Log.i(TAG, it) }
        var newState = outcome.state
        val request = outcome.request
        if (request != null) {
            // The returned seq is bound to the reservation inside the same synchronized call, so
            // no later tick sees this pass's -1 reservation.
            val accepted = AccountRefreshSignal.request(request.reason, nowMs)
            newState = AccountConvergencePolicy.withRequestSeq(newState, accepted.seq, nowMs)
            Log.i(TAG, "synchronisation du compte demandée : ${request.reason}")
        }
        state = newState
    }

    internal fun resetForTests() {
        state = ConvergenceState()
    }
}
