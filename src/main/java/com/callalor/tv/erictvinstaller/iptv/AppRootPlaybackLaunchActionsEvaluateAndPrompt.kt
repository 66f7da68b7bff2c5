package com.callalor.tv.erictvinstaller.iptv

import android.util.Log

import com.callalor.tv.erictvinstaller.DnsRemoteCommand
import com.callalor.tv.erictvinstaller.iptv.remote.PlayingStateStore

import kotlinx.coroutines.delay

/**
 * Évalue le verdict serveur juste après le lancement (signale l'état de lecture puis attend jusqu'à
 * 1,5 s un verdict plus récent que [before]). Sans verdict rafraîchi, utilise le verdict fourni, ou à
 * défaut le compteur local du fournisseur. Lance la lecture si aucune modale n'a été ouverte.
 */
private suspend fun AppRootPlaybackLaunchActions.evaluateAndPrompt(
    before: Long,
    verdict: PlayingStateStore.PresenceVerdict?,
    launch: () -> Unit
) {
    // A failure to report state must not stop the wait or the launch.
    runCatching { DnsRemoteCommand.reportStateIfChanged(context, true) }
    val attente0 = System.currentTimeMillis()
    // Poll every 50 ms until a verdict newer than before arrives, for at most 1500 ms (about 30
    // polls).
    while (PlayingStateStore.verdictAtMs() <= before && System.currentTimeMillis() - attente0 < 1500L) {
        delay(50)
    }
    // Only a verdict stamped after before counts as refreshed; an older stored one falls back to
    // verdict.
    val rafraichi = PlayingStateStore.freshVerdictOrNull()?.takeIf { it.atMs > before }
    val tag0 = if (rafraichi != null) "RAFRAICHI" else "NON rafraichi (serveur muet)"
    Log.i(tag, "GARDE lancement : verdict $tag0 en ${System.currentTimeMillis() - attente0} ms others=${rafraichi?.othersPlaying ?: verdict?.othersPlaying ?: -1}")
    // Période de grâce "lancement" de 4 s.
    launchRefreshGraceUntilMs = System.currentTimeMillis() + 4_000L
    val poursuivre = when {
        rafraichi != null -> promptFromVerdict(rafraichi, launch)              // serveur a répondu → verdict rafraîchi
        verdict != null -> promptFromVerdict(verdict, launch)                  // déjà un verdict utilisable
        else -> promptFromProviderCounter(launch)                              // aucun verdict → compteur local
    }
    // False means no prompt was opened, so launching happens here; true leaves it to the prompt
    // holding launch.
    if (!poursuivre) launch()
}
