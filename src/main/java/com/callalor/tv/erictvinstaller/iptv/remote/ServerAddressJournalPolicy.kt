package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Rédaction dédupliquée de l'adresse opérationnelle dans le journal : une ligne
 * seulement quand l'adresse diffère de la précédente connue pour le même
 * abonnement (vrai basculement), et rien d'autre.
 */
internal object ServerAddressJournalPolicy {

    fun normalize(server: String?): String = server?.trim()?.trimEnd('/').orEmpty()

    /**
     * @param lastStored clé mémorisée précédente, de la forme
     *        `subscriptionId|adresse normalisée`.
     * @param server adresse opérationnelle conclue ce coup-ci.
     * @param path chemin rapporté dans la ligne du journal.
     * @param knownPreviousServer ancienne adresse, utilisée quand la clé
     *        mémorisée ne donne pas d'adresse précédente pour cet abonnement.
     */
    fun decide(
        lastStored: String?,
        subscriptionId: String,
        server: String?,
        path: String,
        knownPreviousServer: String? = null
    ): ServerAddressJournalDecision? {
        val subId = subscriptionId.trim()
        val normalizedServer = normalize(server)
        // Null means nothing to write and nothing to store, so the caller keeps its previous key.
        if (subId.isBlank() || normalizedServer.isBlank()) return null
        val key = "$subId|$normalizedServer"
        val previousKey = lastStored?.trim().orEmpty()
        if (previousKey == key) return ServerAddressJournalDecision(null, key)
        // The stored address counts only for the same subscription. A key without '|' yields an
        // empty id, which never matches the non-blank subId.
        val sameSubscriptionPrevious = if (previousKey.substringBefore('|', missingDelimiterValue = "") == subId) {
            normalize(previousKey.substringAfter('|', ""))
        } else {
            ""
        }
        // The stored address wins; the supplied previous address is only a fallback.
        val previousServer = sameSubscriptionPrevious.ifBlank {
            normalize(knownPreviousServer)
        }
        // Pas d'adresse précédente connue ou adresse inchangée : on mémorise seulement.
        if (previousServer.isBlank() || previousServer == normalizedServer) {
            return ServerAddressJournalDecision(null, key)
        }
        // Vrai basculement : la ligne porte le chemin de l'événement.
        val line = "adresse bascul\u00e9e : $previousServer -> $normalizedServer " +
            "(chemin : ${path.trim()})"
        return ServerAddressJournalDecision(line, key)
    }
}
