package com.callalor.tv.erictvinstaller.iptv

/**
 * Décide si la lecture peut encore être lancée une fois la sortie de la fiche préparée.
 */
object InlineTrailerExitPolicy {
    /** Vrai tant que la sortie de la fiche n'est pas préparée. */
    fun mayLaunch(exitPrepared: Boolean): Boolean = !exitPrepared
}
