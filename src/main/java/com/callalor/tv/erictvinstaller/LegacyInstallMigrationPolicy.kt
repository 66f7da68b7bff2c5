package com.callalor.tv.erictvinstaller

/**
 * Décisions pures de la migration unifiée : quels jobs et alarmes sont annulés, quel mode est écrit.
 * La couche effectrice vit dans [LegacyInstallMigration].
 */
object LegacyInstallMigrationPolicy {
    /** Identifiants des anciens jobs à annuler. */
    val LEGACY_JOB_IDS: List<Int> = listOf(22001, 22002, 24001, 24002)

    /** Action des anciens intents de repli au boot. */
    const val LEGACY_BOOT_FALLBACK_ACTION = "com.callalor.tv.erictvinstaller.action.BOOT_FALLBACK"

    /** Classe de l'ancien receveur de repli au boot. */
    const val LEGACY_BOOT_RECEIVER_CLASS = "com.callalor.tv.erictvinstaller.DnsBootReceiver"

    /** Codes de requête des anciens PendingIntents d'alarmes à annuler. */
    val LEGACY_ALARM_REQUEST_CODES: List<Int> = listOf(50001, 50002, 51001, 51002, 51003)

    /** Nom des préférences et marqueur d'exécution de la migration. */
    const val PREFS_INSTALLER = "erictv_installer"
    /**
     * Renaming this key makes every install run the migration again.
     */
    const val KEY_MARKER = "migration_unifiee_v1"

    /**
     * Tout est à faire tant que le marqueur n'est pas posé ; l'ancien mode est conservé pour le
     * diagnostic, vide ou blanc devenant null.
     */
    fun legacyMigrationPlan(
        alreadyDone: Boolean,
        storedMode: String?,
    ): LegacyMigrationPlan {
        // The plan is all or nothing. Both steps follow the marker alone.
        val doIt = !alreadyDone
        return LegacyMigrationPlan(
            writeIntegrated = doIt,
            cancelScheduled = doIt,
            jobIds = LEGACY_JOB_IDS,
            alarmRequestCodes = LEGACY_ALARM_REQUEST_CODES,
            previousMode = storedMode?.trim()?.ifEmpty { null },
        )
    }

    /** Résumé lisible de la migration pour le log. */
    fun summary(
        plan: LegacyMigrationPlan,
        modeWritten: Boolean,
        jobsFound: Int,
        alarmsFound: Int,
    ): String {
        val mode = if (modeWritten) "mode DNS intégré écrit"
        else "mode DNS intégré NON écrit (préférences indisponibles, nouvel essai au prochain lancement)"
        val from = plan.previousMode?.let { "ancien mode « $it »" } ?: "aucun mode enregistré"
        val jobs = plan.jobIds.joinToString("/")
        // Shows only the first and last code, e.g. "50001-51003", not every code in between. An
        // empty list gives "aucune".
        val alarms = plan.alarmRequestCodes.firstOrNull()?.let { "$it-${plan.alarmRequestCodes.last()}" } ?: "aucune"
        // For example, 2 jobs and 1 alarm found gives "3 trouvés".
        return "Migration unifiée : $mode ($from), jobs $jobs et alarmes $alarms annulés " +
            "(${jobsFound + alarmsFound} trouvés : $jobsFound jobs, $alarmsFound alarmes)"
    }

    /** Le marqueur n'est posé que si le mode a été écrit ; sinon la migration est relancée. */
    fun markDone(modeWritten: Boolean): Boolean = modeWritten
}
