package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Snapshot of one evaluation for a subscription, with previous and new values side by side; the
 * change flags below are derived from them.
 */
internal data class ServerAddressEvaluation(
    val subscriptionId: String,
    val previousServer: String, val newServer: String,
    val previousScope: String, val newScope: String,
    val consigneChanged: Boolean,
    val applied: Boolean,
    val localTravelMode: Boolean?,
    val source: String = "",
    val forced: Boolean = false,
    val servedAddresses: List<String> = emptyList(),
    // Consigne imposée par la ligne.
    val previousLineConsigne: String = "",
    val lineConsigne: String = "",
    // État voyage actif de la ligne. Nullable = état absent.
    val previousTravelActive: Boolean? = null,
    val travelActive: Boolean? = null
) {
    /**
     * Exact string comparison, so a difference in a trailing slash or in spaces alone counts as a
     * change.
     */
    val serverChanged: Boolean get() = previousServer != newServer

    // Changement d'état entre deux valeurs connues.
    // Le premier état mesuré (absent -> valeur) n'en est pas un.
    val travelActiveChanged: Boolean
        get() {
            // Either side absent means no change: null -> true and true -> null both give false.
            val before = previousTravelActive ?: return false
            val after = travelActive ?: return false
            return before != after
        }

    // Changement de consigne imposée par la ligne : n'est émis que si une
    // consigne précédente est connue.
    val lineConsigneChanged: Boolean
        get() = previousLineConsigne.isNotBlank() && lineConsigne != previousLineConsigne

    // Première consigne mesurée : aucune précédente, une nouvelle présente.
    val firstLineConsigne: Boolean
        get() = previousLineConsigne.isBlank() && lineConsigne.isNotBlank()
}
