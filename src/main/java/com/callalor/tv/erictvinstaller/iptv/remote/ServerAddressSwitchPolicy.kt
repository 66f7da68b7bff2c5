/*
 * Turns an already computed ServerAddressEvaluation into French status and log text, and holds the
 * small predicates the auto-switch loop consults. All functions are pure and the object keeps no
 * state. The label helpers (scope, travel mode, source suffixes) feed stateLabel, switchPath and
 * followUp. lineConsigne builds the fingerprint that tokenOnlyRenewal compares. tokenOnlyRenewal
 * and userAgentSettled decide whether a token-only change needs no further work, and
 * tokenOnlyLogDue spaces out its log line.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Règles de message pour une décision de consigne d'adresses déjà prise : libellés d'état,
 * parcours de la boucle d'auto-bascule et suites à donner après une évaluation.
 */
object ServerAddressSwitchPolicy {

    /**
     * Matched after trimming and ignoring case, both by scopeLabel and by isSubscriptionScope.
     */
    const val SCOPE_SUBSCRIPTION = "subscription"

    /**
     * Trims and lowercases before matching, so " Subscription " gets the line-consigne label. A
     * blank scope and "global" share the fleet label, and an unknown scope is shown trimmed with
     * its original case.
     */
    internal fun scopeLabel(scope: String): String = when (scope.trim().lowercase()) {
        "", "global" -> "adresses du parc"
        SCOPE_SUBSCRIPTION -> "consigne de la ligne"
        "manual" -> "abonnement manuel"
        else -> scope.trim()
    }

    /**
     * Null means the mode is unknown and gets its own label, distinct from both true and false.
     */
    internal fun travelLabel(localTravelMode: Boolean?): String = when (localTravelMode) {
        true -> "activé"
        false -> ""
        null -> "inconnu"
    }

    /** Résumé utilisateur de l'état décidé : mode voyage LOCAL, adresses servies et,
     *  si connu, mode voyage servi. */
    fun stateLabel(servedScope: String, localTravelMode: Boolean?, servedTravelActive: Boolean? = null): String =
        "mode voyage local : ${travelLabel(localTravelMode)} ; " +
            "adresses servies : ${scopeLabel(servedScope)}" +
            if (servedTravelActive != null) {
                " ; mode voyage servi : ${travelLabel(servedTravelActive)}"
            } else {
                ""
            }

    /**
     * Compares exactly, with no trimming. Returns true when the current value equals the global
     * one, is blank, is the fixed default string, or equals the last value applied. Example:
     * current "X", global "Y", last "X" gives true; with last "" it gives false.
     */
    internal fun shouldApplyGlobalUserAgent(
        currentUserAgent: String,
        globalUserAgent: String,
        lastAppliedUserAgent: String
    ): Boolean {
        // Checked first, so a blank global value wins over a blank current value and yields false.
        if (globalUserAgent.isBlank()) return false
        if (currentUserAgent == globalUserAgent) return true
        if (currentUserAgent.isBlank()) return true
        if (currentUserAgent == "EricTV/1.0 (AndroidTV)") return true
        return lastAppliedUserAgent.isNotBlank() && currentUserAgent == lastAppliedUserAgent
    }

    /**
     * Settled means nothing is left to apply. Example: global "G", current "G", last "" makes
     * shouldApplyGlobalUserAgent true, but last differs from "G", so the result is false until the
     * applied value is recorded.
     */
    internal fun userAgentSettled(
        currentUserAgent: String,
        globalUserAgent: String,
        lastAppliedUserAgent: String
    ): Boolean {
        val trimmedGlobal = globalUserAgent.trim()
        if (trimmedGlobal.isBlank()) return true
        val trimmedCurrent = currentUserAgent.trim()
        val trimmedLast = lastAppliedUserAgent.trim()
        // Values that the global User-Agent would not replace count as settled at once.
        if (!shouldApplyGlobalUserAgent(trimmedCurrent, trimmedGlobal, trimmedLast)) return true
        return trimmedCurrent == trimmedGlobal && trimmedLast == trimmedGlobal
    }

    /**
     * Renouvellement du seul jeton : jeton changé, même consigne de la ligne, adresse
     * courante toujours servie et User-Agent global déjà appliqué.
     */
    fun tokenOnlyRenewal(
        forceEvaluate: Boolean,
        consigneChanged: Boolean,
        previousToken: String,
        previousLineConsigne: String,
        lineConsigne: String,
        servedAddresses: List<String>,
        currentServer: String,
        globalUserAgent: String,
        lastAppliedUserAgent: String,
        currentUserAgent: String
    ): Boolean {
        // A forced evaluation, an unchanged consigne, or no remembered token or line consigne
        // rules out the token-only shortcut.
        if (forceEvaluate || !consigneChanged || previousToken.isBlank() || previousLineConsigne.isBlank()) {
            return false
        }
        // Plain string comparison of two lineConsigne fingerprints, so address order and
        // duplicates count.
        if (lineConsigne != previousLineConsigne) return false
        val normalizedCurrent = currentServer.trim().trimEnd(*charArrayOf()).lowercase()
        if (normalizedCurrent.isBlank() || servedAddresses.none {
                it.trim().trimEnd(*charArrayOf()).lowercase() == normalizedCurrent
            }
        ) {
            return false
        }
        // Even with identical addresses, a pending User-Agent update blocks the shortcut.
        return userAgentSettled(currentUserAgent, globalUserAgent, lastAppliedUserAgent)
    }

    /**
     * stateLabel is called without a served travel flag, so the line omits that segment.
     */
    fun tokenOnlyLogLine(
        count: Int,
        currentServer: String,
        scope: String,
        localTravelMode: Boolean?,
        source: String
    ): String =
        "jeton d'adresses renouvelé à consigne de ligne identique${tokenSourceSuffix(source)} " +
            "($count fois depuis la dernière ligne ; $currentServer conservée ; " +
            "${stateLabel(scope, localTravelMode)}) : aucune sonde, aucune relecture du compte"

    /**
     * Suffixe d'origine pour les consignes : « reçue par le battement » ou « lue sur
     * public-global » ; vide pour toute autre origine.
     */
    private fun sourceSuffix(source: String): String = when (source.trim().lowercase()) {
        "battement" -> " reçue par le battement"
        "public-global" -> " lue sur public-global"
        else -> ""
    }

    /** Même provenance, accordée au participe « renouvelé » du jeton. */
    private fun tokenSourceSuffix(source: String): String = when (source.trim().lowercase()) {
        "battement" -> " par le battement"
        "public-global" -> " sur public-global"
        else -> ""
    }

    /**
     * Unlike sourceSuffix, the heartbeat origin adds nothing here; only public-global is named.
     */
    private fun flagSourceSuffix(source: String): String = when (source.trim().lowercase()) {
        "battement" -> ""
        "public-global" -> " (lu sur public-global)"
        else -> ""
    }

    /**
     * Empreinte de consigne de la ligne : portée + adresses normalisées non vides.
     */
    fun lineConsigne(scope: String, addresses: List<String>): String {
        // A blank scope folds to "global", matching scopeLabel. Example: (" ", [" A ", "", "b"])
        // gives "global|a,b". Order and duplicates are kept.
        val scopePart = scope.trim().lowercase().ifBlank { "global" }
        val addressesPart = addresses
            .map { it.trim().trimEnd(*charArrayOf()).lowercase() }
            .filter { it.isNotBlank() }
            .joinToString(",")
        return "$scopePart|$addressesPart"
    }

    /**
     * Order sets precedence: a combined change comes first and token renewal last.
     * firstLineConsigne matters only when consigneChanged holds and neither other change does.
     */
    private fun consigneLabel(evaluation: ServerAddressEvaluation): String = when {
        evaluation.lineConsigneChanged && evaluation.travelActiveChanged ->
            "nouvelle consigne, mode voyage servi changé"
        evaluation.lineConsigneChanged -> "nouvelle consigne"
        evaluation.travelActiveChanged -> "mode voyage servi changé"
        evaluation.consigneChanged && evaluation.firstLineConsigne -> "première consigne mémorisée"
        evaluation.consigneChanged -> "jeton renouvelé, mêmes adresses servies"
        else -> "même consigne"
    }

    /**
     * Formulation complète du parcours pour la boucle de fond, suivie de l'état décidé.
     */
    internal fun switchPath(evaluation: ServerAddressEvaluation): String {
        // Same precedence as consigneLabel. Because the combined case is tested first, swapping
        // the two single-change tests gives the same result. "Forced" is reported only when
        // nothing changed.
        val spec = when {
            evaluation.lineConsigneChanged && evaluation.travelActiveChanged ->
                "nouvelle consigne${sourceSuffix(evaluation.source)}, mode voyage servi changé"
            evaluation.travelActiveChanged ->
                "mode voyage servi changé${flagSourceSuffix(evaluation.source)}"
            evaluation.lineConsigneChanged -> "nouvelle consigne${sourceSuffix(evaluation.source)}"
            evaluation.consigneChanged && evaluation.firstLineConsigne ->
                "première consigne mémorisée${sourceSuffix(evaluation.source)}"
            evaluation.consigneChanged ->
                "jeton renouvelé${tokenSourceSuffix(evaluation.source)}, mêmes adresses servies"
            evaluation.forced ->
                "réévaluation forcée (démarrage, retour au premier plan ou panne du portail), " +
                    "même consigne${sourceSuffix(evaluation.source)}"
            else -> "même consigne${sourceSuffix(evaluation.source)}"
        }
        // stateLabel is given no served travel flag, so only the local mode and the served scope
        // appear.
        return "boucle d'auto-bascule, $spec ; ${stateLabel(evaluation.newScope, evaluation.localTravelMode)}"
    }

    internal fun isSubscriptionScope(scope: String): Boolean =
        scope.trim().equals(SCOPE_SUBSCRIPTION, ignoreCase = true)

    /**
     * Returns one message pair. An address switch wins, then a subscription or travel change, then
     * a subscription consigne renewal (already known or first). Otherwise it returns NONE.
     */
    internal fun followUp(evaluation: ServerAddressEvaluation): ServerAddressSwitchFollowUp {
        // Un changement ne mérite un message d'administration que s'il touche une consigne
        // d'abonnement ou le mode voyage servi.
        val changedAndApplicable = (evaluation.lineConsigneChanged &&
            (isSubscriptionScope(evaluation.previousScope) ||
                isSubscriptionScope(evaluation.newScope))) ||
            evaluation.travelActiveChanged
        // Used only in the serverChanged branch. The no-switch branch builds its own second text.
        val adminBeat = if (changedAndApplicable) {
            "bascule d'adresse ${evaluation.previousServer} -> ${evaluation.newServer} sur une consigne de la ligne"
        } else {
            null
        }
        // Covers any consigne change, token-only included, that touches a subscription scope
        // before or after.
        val consigneChangedInscopeStable =
            evaluation.consigneChanged &&
                (isSubscriptionScope(evaluation.previousScope) ||
                    isSubscriptionScope(evaluation.newScope))
        // Used only when changedAndApplicable holds. There, a false lineConsigneChanged implies
        // travelActiveChanged, so the fallback label fits.
        val serverLabel = if (evaluation.lineConsigneChanged) {
            "consigne de la ligne changée"
        } else {
            "mode voyage servi changé"
        }
        return when {
            // Tested first, so a switch is always reported, even outside a subscription scope.
            // adminBeat is null in that case unless travel changed.
            evaluation.serverChanged -> ServerAddressSwitchFollowUp(
                "adresse basculée : ${evaluation.previousServer} -> ${evaluation.newServer} " +
                    "(mode voyage local : ${travelLabel(evaluation.localTravelMode)} ; " +
                    "adresses servies : ${scopeLabel(evaluation.newScope)}, " +
                    "${consigneLabel(evaluation)})",
                adminBeat
            )
            // Each branch of the inner if supplies the closing parenthesis.
            changedAndApplicable -> ServerAddressSwitchFollowUp(
                "$serverLabel sans bascule d'adresse (" +
                    "${evaluation.newServer} conservée ; mode voyage local : " +
                    "${travelLabel(evaluation.localTravelMode)}" +
                    if (evaluation.travelActiveChanged) {
                        " ; mode voyage servi : ${travelLabel(evaluation.travelActive)})"
                    } else {
                        ")"
                    },
                serverLabel + ", adresse " + evaluation.newServer + " conservée"
            )
            // Reached only without a switch or an applicable change, so the server is unchanged.
            consigneChangedInscopeStable && !evaluation.firstLineConsigne -> ServerAddressSwitchFollowUp(
                "consigne de la ligne inchangée (jeton d'adresses renouvelé, " +
                    "${evaluation.newServer} conservée ; ${stateLabel(evaluation.newScope, evaluation.localTravelMode)}) : " +
                    "aucune relecture du compte",
                null
            )
            // Same situation, but for the first consigne stored for the line.
            consigneChangedInscopeStable -> ServerAddressSwitchFollowUp(
                "première consigne de la ligne mémorisée (${evaluation.newServer} conservée ; " +
                    "${stateLabel(evaluation.newScope, evaluation.localTravelMode)}) : aucune relecture du compte",
                null
            )
            else -> ServerAddressSwitchFollowUp.NONE
        }
    }

    /** Vrai si aucune ligne n'a encore été journalisée ou si l'intervalle est écoulé. */
    fun tokenOnlyLogDue(
        nowMs: Long,
        lastLogMs: Long,
        intervalMs: Long = TOKEN_ONLY_LOG_INTERVAL_MS
    ): Boolean = lastLogMs <= 0L || nowMs - lastLogMs >= intervalMs

    /**
     * 15 × 60 × 1000 = 900 000 ms.
     */
    const val TOKEN_ONLY_LOG_INTERVAL_MS = 15 * 60 * 1000L

    /**
     * Same text used literally in consigneLabel, switchPath and followUp.
     */
    const val TRAVEL_ACTIVE_CHANGED_LABEL = "mode voyage servi changé"

    /** Origines connues d'une consigne. */
    const val SOURCE_PUBLIC_GLOBAL = "public-global"
    /**
     * The suffix helpers compare origins after trimming and lowercasing.
     */
    const val SOURCE_HEARTBEAT = "battement"
}
