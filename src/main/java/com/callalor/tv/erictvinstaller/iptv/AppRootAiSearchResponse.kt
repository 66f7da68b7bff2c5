package com.callalor.tv.erictvinstaller.iptv

/** Réponse brute de l'IA. Tous les champs sont optionnels, défaut vide. */
data class AppRootAiSearchResponse(
    val intro: String = "",
    val items: List<AppRootAiSearchAnswerItem> = emptyList(),
    val conclusion: String = "",
    /** Indice de confiance en pourcentage, ou null si absent. */
    val confidencePercent: Int? = null,
    /** Question de clarification à poser à l'utilisateur (vide sinon). */
    val clarifyQuestion: String = "",
    /** Propositions de réponse courtes sous la question de clarification.
     *  Vide si aucune proposition. */
    val clarifyOptions: List<String> = emptyList(),
    /** Action directe proposée, ou vide. */
    val directAction: String = "",
    /** Clé de la chaîne visée par l'action directe, ou vide. */
    val directActionKey: String = "",
    /** Relances cliquables proposées après la réponse. */
    val followUps: List<String> = emptyList()
)
