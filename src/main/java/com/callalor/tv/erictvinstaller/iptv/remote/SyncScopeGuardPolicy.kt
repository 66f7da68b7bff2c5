package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Arbitre (PUR) du garde-fou "portée de synchro annulée" : dit s'il faut recréer la portée et
 * formate la ligne de journal correspondante.
 */
object SyncScopeGuardPolicy {

    /** true si la portée est morte et qu'il faut en créer une neuve avant de lancer un cycle. */
    fun shouldRecreate(scopeActive: Boolean): Boolean = !scopeActive

    /** Ligne de journal traçant une relance de la synchro après annulation de la portée. */
    fun restartMessage(name: String): String = "synchro relancée après scope annulé ($name)"
}
