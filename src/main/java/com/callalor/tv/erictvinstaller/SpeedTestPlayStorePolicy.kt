package com.callalor.tv.erictvinstaller

/**
 * Règles propres à la version Google Play du contrôle du débit.
 * Chaque décision prend un indicateur playStore (vrai par défaut) et garde
 * le comportement historique hors Play.
 */
object SpeedTestPlayStorePolicy {

    /** Indique si la version Play charge la page de test tierce. */
    const val PLAY_STORE_USES_THIRD_PARTY_TEST_PAGE = true

    /** Nombre de serveurs mesurés. */
    const val SERVER_COUNT = 3

    /** Durée maximale du diagnostic (10 min). */
    const val DIAGNOSTIC_MAX_MS = 600_000L

    /** Attente maximale de la mesure d’un serveur. */
    const val SERVER_STEP_MAX_MS = 200_000L

    /** Attente maximale du chargement de la page de test. */
    const val PAGE_WAIT_MAX_MS = 30_000L

    /** Garde du cycle complet : 30 + 600 + 200×3 secondes. */
    const val CYCLE_GUARD_MS = 1_230_000L

    /** Message affiché quand le test n’est pas disponible. */
    const val UNAVAILABLE_MESSAGE = "Le test n'est pas disponible sur cet appareil."

    /** Message affiché quand la connexion ne répond plus pendant la mesure. */
    const val INTERRUPTED_MESSAGE = "Mesure interrompue : la connexion ne répond plus. Vous pouvez relancer le test."

    /** Message affiché quand la mesure précédente n’est pas encore terminée. */
    const val PREVIOUS_MEASURE_ENDING_MESSAGE =
        "La mesure précédente se termine. Réessayez dans un instant ou rouvrez cet écran."

    /** Action conseillée pour refaire le test. */
    const val REDO_TEST_ACTION = "Si le problème persiste : redémarrer box/routeur puis refaire le test."

    /** Libellé du bouton de création du lien de partage. */
    const val SHARE_BUTTON_LABEL = "Créer le lien de partage"

    /** Texte d’un serveur sans mesure. */
    const val UNMEASURED_SERVER_TEXT = "Mesure indisponible"

    /** Texte d’attente de la fin du test. */
    const val WAITING_FOR_TEST_END_TEXT = "En attente de la fin du test..."

    /** Services de recherche du fournisseur d’accès exclus en Play. */
    private val PLAY_EXCLUDED_ISP_SERVICES = setOf("ip-api.com")

    /** Vrai si l’écran reste allumé tant qu’il est ouvert (non-Play uniquement). */
    fun holdsScreenOnWhileOpen(
        playStore: Boolean = true,
    ): Boolean = !playStore

    /** Vrai si l’écran reste allumé seulement pendant le test (Play). */
    fun holdsScreenOnDuringTestOnly(
        playStore: Boolean = true,
    ): Boolean = playStore

    /**
     * Vrai si un service ISP peut participer au flux courant.
     * Play refuse les services listés dans [PLAY_EXCLUDED_ISP_SERVICES].
     */
    fun ispLookupServiceAllowed(
        serviceHost: String,
        playStore: Boolean = true,
    ): Boolean = if (playStore) {
        // The host is trimmed and lowercased before lookup, so " IP-API.com " is excluded too.
        // Entries in the set must therefore be lowercase. The match is on the whole string only,
        // so a host differing by any subdomain is not excluded.
        serviceHost.trim().lowercase() !in PLAY_EXCLUDED_ISP_SERVICES
    } else {
        // Outside Play, no host is checked.
        true
    }

    /** Vrai si la mesure publique continue après l’abandon d’une étape (Play). */
    fun continuesWithPublicMeasureOnAbort(
        playStore: Boolean = true,
    ): Boolean = playStore

    /** Vrai si un blocage de la mesure est vérifié à chaque interrogation (Play). */
    fun checksStallOnEveryPoll(
        playStore: Boolean = true,
    ): Boolean = playStore

    /** Vrai si les cartes texte par serveur (fournisseurs, IP…) doivent apparaître. */
    fun showsProviderServerCards(
        playStore: Boolean = true,
        playUsesThirdPartyPage: Boolean = true,
    ): Boolean = loadsThirdPartyTestPage(playStore, playUsesThirdPartyPage)

    /**
     * Vrai si le verdict live est dérivé de la mesure publique
     * au lieu de la page de test tierce.
     */
    fun derivesLiveVerdictFromPublicMeasure(
        playStore: Boolean = true,
        playUsesThirdPartyPage: Boolean = true,
    ): Boolean = !loadsThirdPartyTestPage(playStore, playUsesThirdPartyPage)

    /** Texte d’attente de fin de test. */
    fun waitingForTestEndText(
        legacy: String,
        playStore: Boolean = true,
        playUsesThirdPartyPage: Boolean = true,
    ): String = if (loadsThirdPartyTestPage(playStore, playUsesThirdPartyPage)) {
        // The caller's text is kept whenever the third-party page loads, which is always the case
        // outside Play. The fixed text below has the same wording as WAITING_FOR_TEST_END_TEXT, so
        // edit both together.
        legacy
    } else {
        "En attente de la fin du test..."
    }

    /** Action « refaire le test » des réinitialisations d’état. */
    fun redoTestAction(
        legacy: String,
        playStore: Boolean = true,
        playUsesThirdPartyPage: Boolean = true,
    ): String = if (loadsThirdPartyTestPage(playStore, playUsesThirdPartyPage)) {
        legacy
    } else {
        // This branch is reached only in Play with playUsesThirdPartyPage false. With both
        // defaults left at true, legacy is returned.
        REDO_TEST_ACTION
    }

    /** Vrai si la réponse d'un poll concerne la page de mesure quittée. */
    fun dropsPollAnswerOfAbandonedPage(
        pageAbandoned: Boolean,
        playStore: Boolean = true,
    ): Boolean = playStore && pageAbandoned

    /**
     * Message d’un serveur indisponible. [position] commence à 0 ; toute autre
     * valeur désigne l’ensemble des serveurs.
     */
    fun serverUnavailableMessage(position: Int): String = if (position in 0 until SERVER_COUNT) {
        "Serveur ${position + 1} indisponible, mesure poursuivie"
    } else {
        "Serveurs de test indisponibles, mesure poursuivie"
    }

    /** Titre de l’écran. */
    fun screenTitle(
        legacy: String,
        playStore: Boolean = true,
    ): String = if (playStore) {
        "Contrôle du débit"
    } else {
        // Outside Play, the caller's title is shown unchanged.
        legacy
    }

    /** Indication de la touche Retour. */
    fun backHint(
        legacy: String,
        playStore: Boolean = true,
    ): String = if (playStore) {
        "Retour : revenir à la page précédente"
    } else {
        legacy
    }

    /** Vrai si l’ouverture affiche un toast Retour (non-Play uniquement). */
    fun showsOpeningBackToast(
        playStore: Boolean = true,
    ): Boolean = !playStore

    /** Libellé d’un serveur. */
    fun serverDisplayName(
        legacy: String,
        position: Int,
        playStore: Boolean = true,
    ): String = if (!playStore) {
        // Outside Play, position is ignored. In Play, 0 gives "Serveur 1", 4 gives "Serveur 5"
        // with no upper bound checked against SERVER_COUNT, and any negative value gives the
        // unnumbered "Serveur".
        legacy
    } else if (position >= 0) {
        "Serveur ${position + 1}"
    } else {
        "Serveur"
    }

    /** Cause croisée internet OK / débit serveur faible. */
    fun slowTestServersCause(
        legacy: String,
        playStore: Boolean = true,
    ): String = if (playStore) {
        "Internet global OK mais débits faibles vers les serveurs de test : routage/serveur possible."
    } else {
        legacy
    }

    /** Titre du bloc de résultats. */
    fun resultsTitle(
        legacy: String,
        playStore: Boolean = true,
    ): String = if (playStore) {
        "Interprétation de votre connexion (résumé)"
    } else {
        legacy
    }

    /** Ligne « ID client » dans les résultats (non-Play uniquement). */
    fun showsClientIdLine(
        playStore: Boolean = true,
    ): Boolean = !playStore

    /** Liens vers les résultats tiers (non-Play uniquement). */
    fun showsThirdPartyResultLinks(
        playStore: Boolean = true,
    ): Boolean = !playStore

    /** Suffixe DNS de l’application dans les résultats (non-Play uniquement). */
    fun showsAppDnsSuffix(
        playStore: Boolean = true,
    ): Boolean = !playStore

    /** Vrai si une carte serveur ne doit pas recevoir une cote numérique. */
    fun hidesScoreOfUnmeasuredServer(
        measured: Boolean,
        playStore: Boolean = true,
    ): Boolean = playStore && !measured

    // --- Rapport ---

    /**
     * Vrai si le rapport est envoyé automatiquement.
     * Play : jamais, l’utilisateur doit accepter l’envoi.
     */
    fun reportSentAutomatically(
        playStore: Boolean = true,
    ): Boolean = !playStore

    /**
     * Vrai si le rapport peut être envoyé.
     * Play exige l'accord explicite de l'utilisateur.
     */
    fun reportMayBeSent(
        userAccepted: Boolean,
        playStore: Boolean = true,
    ): Boolean = !playStore || userAccepted

    /** Identifiant client inclus dans le rapport (non-Play uniquement). */
    fun reportIncludesClientId(
        playStore: Boolean = true,
    ): Boolean = !playStore

    /** Liens vers la page tierce de résultats dans le rapport (non-Play uniquement). */
    fun reportIncludesThirdPartyLinks(
        playStore: Boolean = true,
    ): Boolean = !playStore

    /** Vrai si le rapport peut atteindre le serveur (Play : HTTPS et hôte officiel uniquement). */
    fun reportEndpointAllowed(
        url: String,
        playStore: Boolean = true,
    ): Boolean {
        // Outside Play, any string is accepted, including an empty one.
        if (!playStore) return true
        // Surrounding spaces are trimmed so they cannot defeat the prefix check.
        val trimmed = url.trim()
        if (!trimmed.startsWith("https://", ignoreCase = true)) return false
        val authority = trimmed.substring("https://".length).substringBefore('/').substringBefore(':')
        // The extracted host is lowercased, so REPORT_SERVER_HOST must stay lowercase or no URL
        // can ever match.
        return authority.lowercase() == REPORT_SERVER_HOST
    }

    // --- Lien QR de partage ---

    /** Hôte officiel du serveur de partage. */
    const val REPORT_SERVER_HOST = "speedreport.example"

    /** Libellés de l’écran de consentement. */
    const val SHARE_CONSENT_TITLE = "Créer le lien de partage"
    /**
     * The consent title equals SHARE_BUTTON_LABEL, so the modal repeats the name of the button
     * that opened it.
     */
    const val SHARE_CONSENT_ACCEPT = "Accepter et créer le lien"
    const val SHARE_CONSENT_CANCEL = "Annuler"
    /**
     * This footer matches backTarget, which gives the consent modal first priority, so Back
     * dismisses it before anything is sent.
     */
    const val SHARE_CONSENT_FOOTER = "Retour : fermer sans rien envoyer"

    /** Vrai si la création du lien de partage est proposée (Play, test terminé avec résultat). */
    fun shareLinkOffered(
        hasResult: Boolean,
        testRunning: Boolean,
        state: ShareState,
        playStore: Boolean = true,
    ): Boolean = playStore && hasResult && !testRunning &&
        (state == ShareState.NOT_CREATED || state == ShareState.UNAVAILABLE)

    /** Texte de l’écran de consentement au partage. */
    fun shareConsentBody(
        serverHost: String = REPORT_SERVER_HOST,
        privacyPolicyUrl: String = "https://speedreport.example/confidentialite.html",
    ): String = "Pour créer ce lien, l'application envoie le résultat de ce test au serveur de l'éditeur de l'application (" +
        serverHost +
        "), par une connexion chiffrée.\n\nDonnées envoyées : adresse Internet publique (IPv4 et IPv6), fournisseur d'accès Internet (nom et numéro de réseau), serveurs et réglages DNS, type de connexion et de réseau, modèle de l'appareil et version d'Android, stockage et mémoire libres (en %), mesures du test, version de l'application, date et heure.\n\nPourquoi : retrouver ce résultat sur votre smartphone en scannant le QR code, par exemple pour le montrer à la personne qui vous aide.\n\nSans votre accord, rien n'est envoyé : les résultats restent sur cet écran.\nPolitique de confidentialité : " +
        privacyPolicyUrl.removePrefix("https://").removePrefix("http://")

    // --- Retour ---

    /** Overlays du flavor Play, du plus interne au plus externe. */
    enum class BackTarget {
        /** Aucun overlay Play visible. */
        NONE,

        /** Modale de consentement de partage (ferme sans envoyer). */
        SHARE_CONSENT,

        /** Résultats. */
        RESULTS,

        /** Choix du type d’accès. */
        ACCESS_TYPE,
    }

    /**
     * Priorité Retour Play, du plus interne au plus externe :
     * consentement → résultats → choix d'accès → aucun. Hors Play : [BackTarget.NONE].
     */
    fun backTarget(
        resultsOpen: Boolean,
        accessTypeOpen: Boolean,
        consentOpen: Boolean,
        playStore: Boolean = true,
    ): BackTarget = when {
        // This is tested first so that no overlay flag matters outside Play. That also makes
        // backCallbackEnabled always false there.
        !playStore -> BackTarget.NONE
        // Consent is tested before results, so when both are open, Back closes the consent modal
        // first. Reordering these branches changes which overlay a single Back closes.
        consentOpen -> BackTarget.SHARE_CONSENT
        resultsOpen -> BackTarget.RESULTS
        accessTypeOpen -> BackTarget.ACCESS_TYPE
        else -> BackTarget.NONE
    }

    /**
     * Vrai si un callback OnBackPressedCallback doit consommer le Retour
     * (Play uniquement, au moins un overlay ouvert).
     */
    fun backCallbackEnabled(
        resultsOpen: Boolean,
        accessTypeOpen: Boolean,
        consentOpen: Boolean,
        playStore: Boolean = true,
    ): Boolean = backTarget(resultsOpen, accessTypeOpen, consentOpen, playStore) != BackTarget.NONE

    /** États affichables du bloc QR de partage (Play). */
    enum class ShareState { NOT_CREATED, IN_PROGRESS, READY, UNAVAILABLE }

    /** Titre du bloc QR pour un état donné. */
    fun qrTitle(
        legacy: String,
        state: ShareState,
        playStore: Boolean = true,
    ): String = if (!playStore) {
        // Outside Play, the share state is ignored and the caller's text is kept.
        legacy
    } else when (state) {
        // This `when` is an expression over the enum, so it must stay exhaustive. Adding a
        // ShareState value fails to compile until each of the three text functions maps it.
        ShareState.NOT_CREATED -> "Lien de partage (non créé)"
        ShareState.IN_PROGRESS -> "Lien de partage (création...)"
        ShareState.READY -> "Lien de partage (prêt)"
        ShareState.UNAVAILABLE -> "Lien de partage (indisponible)"
    }

    /** Texte du rectangle sans QR pour un état donné. */
    fun qrPlaceholder(
        legacy: String,
        state: ShareState,
        playStore: Boolean = true,
    ): String = if (!playStore) {
        legacy
    } else when (state) {
        ShareState.NOT_CREATED -> "QR non créé"
        ShareState.IN_PROGRESS -> "Création..."
        ShareState.READY -> "QR prêt"
        ShareState.UNAVAILABLE -> "QR indisponible"
    }

    /** Ligne d'aide sous le rectangle. */
    fun qrHint(
        legacy: String,
        state: ShareState,
        playStore: Boolean = true,
    ): String = if (!playStore) {
        legacy
    } else when (state) {
        // The button name quoted here must match SHARE_BUTTON_LABEL, or the hint points to a label
        // that does not exist.
        ShareState.NOT_CREATED ->
            "Les résultats s'affichent sur cet écran. Après le test, « Créer le lien de partage » permet de les retrouver sur un smartphone."
        ShareState.IN_PROGRESS -> "Création du lien de partage en cours..."
        ShareState.READY -> "Scannez le QR code avec votre smartphone pour retrouver ce résultat."
        // UNAVAILABLE is also a state in which shareLinkOffered proposes the button again, so this
        // hint follows a failed attempt that can be retried.
        ShareState.UNAVAILABLE -> "Le lien de partage n'a pas pu être créé. Les résultats restent affichés sur cet écran."
    }

    // --- Cycle de vie de l’écran ---

    /** Vrai si le travail s’arrête quand l’écran passe en arrière-plan (Play). */
    fun stopsWorkInBackground(
        playStore: Boolean = true,
    ): Boolean = playStore

    /** Vrai si l’arrêt de l’écran pendant une mesure doit le fermer (Play). */
    fun closesScreenWhenStopped(
        testRunning: Boolean,
        cycleActive: Boolean = false,
        alreadyFinishing: Boolean = false,
        changingConfigurations: Boolean = false,
        playStore: Boolean = true,
    ): Boolean = playStore &&
        (testRunning || cycleActive) &&
        !alreadyFinishing &&
        !changingConfigurations

    /** Vrai si la séquence de mesure peut démarrer (Play : pas pendant la fermeture). */
    fun startsMeasureSequence(
        screenClosing: Boolean,
        playStore: Boolean = true,
    ): Boolean = !playStore || !screenClosing

    /** Vrai si le suivi de la mesure reprend au démarrage (Play, page prête). */
    fun resumesPollingOnStart(
        pageReady: Boolean,
        playStore: Boolean = true,
    ): Boolean = playStore && pageReady

    /** Vrai si une fin de diagnostic tardive est ignorée (fermeture ou cycle interrompu). */
    fun dropsLateDiagnosticEnd(
        screenClosing: Boolean,
        cycleInterrupted: Boolean,
        playStore: Boolean = true,
    ): Boolean = playStore && (screenClosing || cycleInterrupted)

    /** Motifs d'un refus de démarrage. */
    enum class StartRefusal { NONE, TEST_IN_PROGRESS, PREVIOUS_MEASURE_ENDING }

    /** Motif de refus d’un démarrage en Play. */
    fun playStartRefusal(
        cycleActive: Boolean,
        previousMeasureThreadAlive: Boolean,
        playStore: Boolean = true,
    ): StartRefusal = when {
        // Outside Play, a start is never refused.
        !playStore -> StartRefusal.NONE
        // An active cycle wins over a still-running previous thread. When both are true, the
        // result is TEST_IN_PROGRESS.
        cycleActive -> StartRefusal.TEST_IN_PROGRESS
        previousMeasureThreadAlive -> StartRefusal.PREVIOUS_MEASURE_ENDING
        else -> StartRefusal.NONE
    }

    /** Message associé au motif de refus ci-dessus. */
    fun startRefusalMessage(
        legacy: String,
        refusal: StartRefusal,
    ): String = if (refusal == StartRefusal.PREVIOUS_MEASURE_ENDING) {
        "La mesure précédente se termine. Réessayez dans un instant ou rouvrez cet écran."
    } else {
        // NONE and TEST_IN_PROGRESS both return the caller's text. Only PREVIOUS_MEASURE_ENDING
        // gets the fixed text, whose wording equals PREVIOUS_MEASURE_ENDING_MESSAGE, so change
        // both together.
        legacy
    }

    /** Vrai si l’écran se ferme sans dépendre de la WebView (Play). */
    fun closesCleanlyWithoutWebView(
        playStore: Boolean = true,
    ): Boolean = playStore

    /** Vrai si l’ouverture de l’écran contacte le réseau (non-Play uniquement). */
    fun contactsNetworkAtOpening(
        playStore: Boolean = true,
    ): Boolean = !playStore

    /** Vrai si la page de test tierce est chargée. */
    fun loadsThirdPartyTestPage(
        playStore: Boolean = true,
        playUsesThirdPartyPage: Boolean = true,
    ): Boolean = !playStore || playUsesThirdPartyPage

    /**
     * Vrai si les recherches réseau sont permises
     * (Play : seulement après le lancement du test par l’utilisateur).
     */
    fun networkLookupAllowed(
        userStartedTest: Boolean,
        playStore: Boolean = true,
    ): Boolean = !playStore || userStartedTest
}
