package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.remote.PlayingStateStore

/**
 * Garde des doubles connexions au lancement d'une lecture : ouvre la fenêtre de double connexion
 * (la lecture attend dans pendingLaunchActionState) quand le serveur voit d'autres lectures sur le
 * compte, ou, sans verdict, quand le compteur du fournisseur est au maximum.
 */
internal class AppRootPlaybackLaunchActions(
    val context: Context,
    private val connectionState: AppRootConnectionStateBundle
) {
    val tag = "EricTV.Lancement"

    /** Fin de la période de grâce qui suit un lancement. */
    @Volatile
    var launchRefreshGraceUntilMs: Long = 0L

    /** Vrai si la fenêtre est ouverte (elle garde [launch]) ; faux si la lecture peut partir. */
    fun promptFromVerdict(verdict: PlayingStateStore.PresenceVerdict, launch: () -> Unit): Boolean {
        if (verdict.othersPlaying <= 0 || verdict.enforce == false) return false
        val counter = connectionState.serverConnectionsStateState.value
        return prompt(DoubleConnectionInfo(verdict.othersPlaying + 1, counter.maxConnections), launch)
    }

    /** Sans verdict serveur : compare les connexions actives du fournisseur à son maximum. */
    fun promptFromProviderCounter(launch: () -> Unit): Boolean {
        val counter = connectionState.serverConnectionsStateState.value
        if (counter.maxConnections <= 0 || counter.activeCons < counter.maxConnections) return false
        return prompt(DoubleConnectionInfo(counter.activeCons, counter.maxConnections), launch)
    }

    private fun prompt(info: DoubleConnectionInfo, launch: () -> Unit): Boolean {
        connectionState.pendingLaunchActionState.value = launch
        connectionState.doubleConnectionDialogState.value = info
        return true
    }
}
