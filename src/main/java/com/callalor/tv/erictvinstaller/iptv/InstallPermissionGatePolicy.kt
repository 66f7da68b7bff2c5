package com.callalor.tv.erictvinstaller.iptv

/**
 * Règles du parcours « Autoriser les mises à jour » : ordre des routes de réglages,
 * instructions et phrases d'état.
 */
object InstallPermissionGatePolicy {
    /** Android 8.0 : l'autorisation par application. */
    const val MIN_SDK_WITH_PER_APP_PERMISSION: Int = 26

    /**
     * Ordre d'essai, la première route ouverte l'emporte :
     *  1. le réglage par application ;
     *  2. la liste « Installer des applis inconnues » ;
     *  3. Options pour les développeurs — uniquement sur Fire TV ;
     *  4. Sécurité, puis Paramètres généraux.
     */
    fun routeOrder(isFireTv: Boolean): List<SettingsRoute> = buildList {
        // firstOrNull calls opens route by route and stops at the first true, so later routes are
        // never tried once one opens.
        add(SettingsRoute.APP_TOGGLE)
        add(SettingsRoute.UNKNOWN_SOURCES_LIST)
        // Developer options are tried only on Fire TV. Android TV goes straight from the list to
        // Security.
        if (isFireTv) add(SettingsRoute.DEVELOPER_OPTIONS)
        add(SettingsRoute.SECURITY)
        add(SettingsRoute.GENERAL)
    }

    /** Premier succès de `opens` dans l'ordre d'essai : [SettingsRoute.NONE] s'il n'y en a pas. */
    fun chooseRoute(isFireTv: Boolean, opens: (SettingsRoute) -> Boolean): SettingsRoute =
        routeOrder(isFireTv).firstOrNull { opens(it) } ?: SettingsRoute.NONE

    /** Le chemin `Paramètres` de la branche Android TV. */
    const val ANDROID_TV_PATH =
        "Chemin : Paramètres > Applications > Sécurité et restrictions (ou Accès spécial) > " +
            "Sources inconnues > Eric Max : Activé, puis Retour."

    /** Le chemin `Paramètres` de la branche Fire TV. */
    const val FIRE_TV_PATH =
        "Chemin : Paramètres > Mon Fire TV > Options pour les développeurs > " +
            "Installer des applis inconnues > Eric Max : Activé, puis Retour."

    /** Instructions pas-à-pas selon la route obtenue. */
    fun instructions(route: SettingsRoute, isFireTv: Boolean): String {
        val platform = if (isFireTv) "Fire TV" else "Android TV"
        return when (route) {
            SettingsRoute.APP_TOGGLE ->
                "1. Appuyez sur « Autoriser » : le réglage $platform s'ouvre.\n" +
                    "2. Activez l'interrupteur pour Eric Max.\n" +
                    "3. Appuyez sur Retour pour revenir dans Eric Max."
            SettingsRoute.UNKNOWN_SOURCES_LIST ->
                "1. Appuyez sur « Autoriser » : la liste « Installer des applis inconnues » s'ouvre.\n" +
                    "2. Choisissez Eric Max, puis activez l'interrupteur.\n" +
                    "3. Appuyez sur Retour pour revenir dans Eric Max."
            else -> if (isFireTv) FIRE_TV_PATH else ANDROID_TV_PATH
        }
    }

    const val STATUS_NOT_GRANTED_YET =
        "L'autorisation n'est pas encore activée. Appuyez de nouveau sur « Autoriser »."

    const val STATUS_SETTINGS_UNAVAILABLE =
        "Les réglages ne s'ouvrent pas automatiquement sur cet appareil. " +
            "Suivez le chemin ci-dessus, puis revenez dans Eric Max."

    /**
     * Phrase pour l'utilisateur revenu du réglage sans autorisation ; null s'il n'y a eu aucune tentative.
     */
    fun statusAfterReturn(route: SettingsRoute, attemptsWithoutGrant: Int): String? {
        // Zero or negative attempts give no message. NONE means no settings screen opened, so the
        // user is told to follow the written path by hand.
        if (attemptsWithoutGrant <= 0) return null
        return if (route == SettingsRoute.NONE) {
            STATUS_SETTINGS_UNAVAILABLE
        } else {
            STATUS_NOT_GRANTED_YET
        }
    }

    /**
     * L'écran d'autorisation n'apparaît que là où l'autorisation existe et n'est pas donnée,
     * et jamais devant un message opérateur actif.
     */
    fun gateNeeded(
        selfUpdateAllowed: Boolean,
        sdkInt: Int,
        canRequestPackageInstalls: Boolean,
        operatorMessageActive: Boolean,
    ): Boolean = selfUpdateAllowed && sdkInt >= MIN_SDK_WITH_PER_APP_PERMISSION &&
        !canRequestPackageInstalls && !operatorMessageActive

    /** Textes de l'écran d'autorisation. */
    const val INTRO =
        "Pour recevoir ses mises à jour automatiquement, Eric Max a besoin " +
            "d'une autorisation Android, à donner une seule fois."
    const val TITLE = "Autoriser les mises à jour"
    const val BUTTON = "Autoriser"

    /** Destinations de réglages essayées par le parcours. */
    enum class SettingsRoute {
        APP_TOGGLE,
        UNKNOWN_SOURCES_LIST,
        DEVELOPER_OPTIONS,
        SECURITY,
        GENERAL,
        NONE,
    }
}
