package com.callalor.tv.erictvinstaller.iptv.remote

/** Formateur PUR du message de saut quand le cycle précédent tient encore le verrou. */
object SyncLockWaitPolicy {

    /**
     * Seconds truncate: 1999 ms reads as 1 s, and under 1000 ms reads as 0 s.
     */
    fun skippedMessage(what: String, waitedMs: Long): String =
        "$what sauté : cycle précédent toujours en cours après ${waitedMs / 1000} s " +
            "(appel réseau sans fin ?), nouvel essai au prochain passage"
}
