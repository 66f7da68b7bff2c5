package com.callalor.tv.erictvinstaller.iptv

import org.json.JSONArray

/**
 * Messages prioritaires ciblés reçus au heartbeat, gardés en mémoire uniquement : chaque réponse
 * remplace entièrement la liste précédente.
 */
object TargetedMessagesStore {

    @Volatile
    private var current: List<IptvAdminPriorityMessage> = emptyList()

    fun current(): List<IptvAdminPriorityMessage> = current

    /** Remplace la liste par les messages de [array] ; un tableau absent (`null`) la vide. */
    fun onHeartbeat(array: JSONArray?) {
        // The list is swapped as a whole, so a reader sees either the old or the new list. A
        // missing array clears it.
        current = if (array == null) emptyList() else parseTargetedMessages(array)
    }

    /** Tests uniquement : remise à zéro. */
    fun clearForTests() { current = emptyList() }
}
