package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * État global pour l'indicateur « Chargement de la bande-annonce… ».
 *
 * Comptage des attentes ; l'indicateur reste visible tant qu'au moins une
 * attente est active.
 */
object TrailerWaitState {
    /**
     * Only the synchronized methods read or write this count.
     */
    private var waiters: Int = 0

    /**
     * Incrémenté à chaque [cancel] ; les attentes démarrées avec une valeur
     * antérieure sont ignorées.
     */
    @Volatile
    private var generation: Int = 0

    var visible: Boolean by mutableStateOf(false)
        private set
    var label: String by mutableStateOf("Chargement de la bande-annonce...")

    /** Numéro de cancel courant ; capturer avant un poll asynchrone. */
    val cancelGeneration: Int get() = generation

    /** Vrai si [generation] a changé depuis la capture. */
    fun cancelledSince(generation: Int): Boolean = this.generation != generation

    @Synchronized
    fun beginWait(generation: Int) {
        // A wait begun before the last cancel() is dropped, so a stale poll cannot reopen the
        // overlay.
        if (generation != this.generation) return
        waiters++
        visible = true
    }

    @Synchronized
    fun endWait(generation: Int) {
        if (generation != this.generation) return
        // An unmatched endWait leaves the count at zero rather than negative.
        waiters = (waiters - 1).coerceAtLeast(0)
        if (waiters == 0) visible = false
    }

    /** Réinitialise immédiatement l'overlay et invalide les polls asynchrones. */
    @Synchronized
    fun cancel() {
        // Bumping first turns every in-flight beginWait/endWait holding the old value into a
        // no-op.
        generation++
        waiters = 0
        visible = false
    }
}
