package com.callalor.tv.erictvinstaller.iptv.remote

import java.util.concurrent.CancellationException

/**
 * Formateur PUR du motif d'échec d'une synchro : une annulation de la coroutine de synchro est un
 * ARRÊT LÉGITIME, pas une panne, et est décrite comme telle.
 */
object SyncFailureDescriber {

    /**
     * Kotlin coroutine cancellation extends this JVM CancellationException, so it also takes this
     * branch. A null message leaves nothing after the colon.
     */
    fun describe(t: Throwable): String =
        if (t is CancellationException) {
            // Un nouveau cycle déclenché alors que le précédent tient encore son appel réseau
            // l'annule — c'est le remplacement normal, pas une panne.
            "annulé (remplacé par un cycle plus récent ou passage en arrière-plan), pas une panne"
        } else {
            "${t.javaClass.simpleName}: ${t.message.orEmpty()}"
        }
}
