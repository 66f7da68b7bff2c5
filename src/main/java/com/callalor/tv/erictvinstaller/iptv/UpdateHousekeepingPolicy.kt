package com.callalor.tv.erictvinstaller.iptv

/**
 * Politique pure du NETTOYAGE AUTOMATIQUE DE CHAQUE MISE À JOUR.
 *
 * Le déclenchement est déterministe : « la version mémorisée ≠ la version en
 * cours ».
 */
object UpdateHousekeepingPolicy {

    /**
     * The names of the three stored keys that request a full reload of one catalog. They are built
     * by catalogReloadKeys.
     */
    data class CatalogReloadKeys(
        val pending: String,
        val requestedAt: String,
        val serial: String
    )

    /**
     * Une étape du nettoyage post-update :
     *
     * - [LIVE_ENGINE_OVERRIDE] : liste des chaînes forcées sur le lecteur Android.
     * - [CHANNEL_VOLATILE_STATES] : états de lecture par chaîne.
     * - [CATALOG_DATABASE_RESET] : mode FORT uniquement — remet à zéro la liste
     *   des chaînes, films et séries.
     * - [CATALOG_RELOAD] : relecture complète de la liste des chaînes, films et
     *   séries.
     * - [FILE_CACHES] : données temporaires (fichiers et images).
     *   [Step.budgeted] = true.
     * - [TECH_LOG] : journal technique sur fichier. [Step.budgeted] = true.
     * - [RECORD_VERSION] : mémorise la version, dernière étape.
     */
    enum class Step(val label: String, val budgeted: Boolean) {
        /**
         * Declaration order is the execution order, because stepsFor keeps Step.values() order.
         * RECORD_VERSION must stay last.
         */
        LIVE_ENGINE_OVERRIDE("liste des chaînes forcées sur le lecteur Android", false),
        CHANNEL_VOLATILE_STATES("états de lecture par chaîne", false),
        CATALOG_DATABASE_RESET("liste des chaînes, films et séries remise à zéro (mode fort)", false),
        CATALOG_RELOAD("relecture complète de la liste des chaînes, films et séries", false),
        FILE_CACHES("données temporaires (fichiers et images)", true),
        TECH_LOG("journal technique sur fichier", true),
        RECORD_VERSION("version mémorisée", false)
    }

    /**
     * Étapes d'un nettoyage post-update, dans l'ordre de l'énumération ;
     * [Step.CATALOG_DATABASE_RESET] n'est incluse qu'en mode fort.
     */
    fun stepsFor(strong: Boolean): List<Step> = Step.values()
        .filter { strong || it != Step.CATALOG_DATABASE_RESET }

    /** Plan du nettoyage post-update automatique (sans reset de la base). */
    val UPDATE_STEPS: List<Step> = stepsFor(strong = false)

    /**
     * Each outcome of decide carries a readable reason.
     */
    sealed class Decision {
        abstract val reason: String

        data class Run(
            val previousVersionCode: Int?,
            val steps: List<Step>,
            override val reason: String
        ) : Decision()

        /** Première installation : rien à nettoyer, on mémorise la version. */
        data class RecordOnly(override val reason: String) : Decision()

        // The cleanup is deferred because playback is active. The stored version is not changed.
        data class Postpone(override val reason: String) : Decision()
        // The current version has already been cleaned.
        data class Skip(override val reason: String) : Decision()
    }

    /**
     * Décide ce que l'installeur doit faire au lancement, par ordre de
     * priorité :
     *
     * 1. version mémorisée présente et égale à la version en cours → Skip.
     * 2. pas de version mémorisée ET application jamais installée ([installedBefore]
     *    = faux) → RecordOnly : première installation, on mémorise la version.
     * 3. lecture en cours → Postpone : le nettoyage ne doit jamais couper une
     *    lecture.
     * 4. reste → Run avec [UPDATE_STEPS].
     */
    fun decide(
        storedVersionCode: Int?,
        currentVersionCode: Int,
        installedBefore: Boolean,
        playbackActive: Boolean
    ): Decision {
        when {
            // This check comes first, so an already-cleaned version is skipped even during
            // playback. A null stored code never equals the current one.
            storedVersionCode == currentVersionCode -> {
                return Decision.Skip("version $currentVersionCode déjà nettoyée")
            }
            // A null stored code on an app that was already installed is not treated as a first
            // install. It falls through to Run with an unknown previous version.
            storedVersionCode == null && !installedBefore -> {
                return Decision.RecordOnly("première installation (version $currentVersionCode) : rien à nettoyer, version mémorisée")
            }
        }
        // Checked only after Skip and RecordOnly, so a first install still records its version
        // while playback is active.
        if (playbackActive) {
            return Decision.Postpone("lecture en cours : nettoyage de la version $currentVersionCode reporté")
        }
        val reason = if (storedVersionCode == null) {
            "mise à jour vers la version $currentVersionCode (version précédente inconnue, appli déjà installée)"
        } else {
            "mise à jour $storedVersionCode -> $currentVersionCode"
        }
        // Always the plan without the database reset. The strong steps come only from
        // stepsFor(true).
        return Decision.Run(storedVersionCode, UPDATE_STEPS, reason)
    }

    /** Budget temps du nettoyage post-update. */
    const val BUDGET_MS = 20_000L

    /**
     * Reaching the budget exactly counts as exceeded. A clock that went backwards gives a negative
     * difference and never exceeds the budget.
     */
    fun budgetExceeded(startedAtMs: Long, nowMs: Long, budgetMs: Long = BUDGET_MS): Boolean =
        nowMs - startedAtMs >= budgetMs

    /** Seuil au-delà duquel le journal technique est coupé. */
    const val JOURNAL_MAX_BYTES = 5L * 1024 * 1024

    /**
     * Taille à conserver pour un journal de [sizeBytes] octets face à [maxBytes],
     * ou null s'il reste sous le seuil. Calcul pur (testable sans Android).
     */
    fun journalBytesToKeep(
        sizeBytes: Long,
        maxBytes: Long = JOURNAL_MAX_BYTES,
        keepBytes: Long = JOURNAL_KEEP_BYTES
    ): Long? = if (sizeBytes > maxBytes) {
        // Keeps at most the whole file and never a negative length. With the defaults, a 6 MiB
        // journal keeps its last 1 MiB, and a file of exactly 5 MiB returns null.
        keepBytes.coerceAtMost(sizeBytes).coerceAtLeast(0L)
    } else null

    /**
     * Ajuste une tranche FIN brute pour qu'elle commence à une FRONTIÈRE DE LIGNE :
     * on supprime tout jusqu'au premier '\n' inclus. Pur ; si aucun '\n' n'est
     * trouvé, ou s'il est le dernier octet, la tranche est rendue telle quelle
     * plutôt que vidée.
     */
    fun alignToLineStart(tail: ByteArray): ByteArray {
        // With no '\n', or with '\n' as the final byte, the tail is returned whole rather than
        // emptied. For example, "ab\ncd" becomes "cd", while "abcd\n" stays as it is.
        val nl = tail.indexOf('\n'.code.toByte())
        if (nl < 0 || nl == tail.size - 1) return tail
        return tail.copyOfRange(nl + 1, tail.size)
    }

    /** Volume conservé (la FIN du journal) quand [journalBytesToKeep] déclenche la coupe. */
    const val JOURNAL_KEEP_BYTES = 1024L * 1024L

    /** Clé de la dernière version pour laquelle le nettoyage post-update a été fait. */
    const val KEY_LAST_VERSION_CODE = "housekeeping_last_version_code"

    /** Clé de l'horodatage du dernier nettoyage automatique exécuté. */
    const val KEY_LAST_RUN_AT_MS = "housekeeping_last_run_at_ms"

    /** Préfixes des clés d'état volatil par chaîne (liste vide). */
    val VOLATILE_CHANNEL_STATE_PREFIXES = emptyList<String>()

    /** Préfixes des catalogues : chaînes, films et séries. */
    val CATALOG_PREFIXES = listOf(
        "live",
        "vod",
        "series",
    )

    /**
     * Préfixes des clés d'état de catalogue suffixées par l'identifiant de
     * playlist, retenues par [strongCatalogStateKeys].
     */
    val STRONG_CATALOG_STATE_PREFIXES = listOf(
        "first_control_pending_at_ms",
        "startup_sync_last_ms_",
        "live_last_sync_ms",
        "vod_last_sync_ms",
        "series_last_sync_ms",
        "live_last_full_success_ms",
        "radio_last_full_success_ms",
        "radio_last_check_ms",
        "vod_last_full_success_ms",
        "series_last_full_success_ms",
        "live_last_full_item_count",
        "vod_last_full_item_count",
        "series_last_full_item_count",
        "live_catalog_atomic_v2",
        "radio_catalog_atomic_v2",
        "vod_catalog",
        "series_catalog",
        "legacy_atomic_migration_v1_",
        "vod_category_last_sync_",
        "series_category_last_sync_",
        "live_shrink_candidate_",
        "radio_shrink_candidate_",
        "vod_shrink_candidate_",
        "series_shrink_candidate_",
        "vod_initial_fallback_",
        "series_initial_fallback_",
    )

    /** Clés globales de catalogue, retenues par [strongCatalogStateKeys] quelle que soit la playlist. */
    val STRONG_CATALOG_GLOBAL_KEYS = setOf(
        "live_last_sync_ms",
        "vod_last_sync_ms",
        "series_last_sync_ms",
        "live_last_full_success_ms",
        "radio_last_full_success_ms",
        "radio_last_check_ms",
        "vod_last_full_success_ms",
        "series_last_full_success_ms",
        "live_last_full_item_count",
        "vod_last_full_item_count",
        "series_last_full_item_count",
        "live_catalog_atomic_v2",
        "radio_catalog_atomic_v2",
        "vod_catalog_atomic_v2",
        "series_catalog_atomic_v2",
    )

    /** Clés de demande de rechargement complet du catalogue [prefix] pour une playlist optionnelle. */
    fun catalogReloadKeys(prefix: String, playlistId: String?): CatalogReloadKeys {
        // All three keys share the same playlist suffix. For prefix "live" and playlist " 7 ",
        // pending is "live_pending_full_refresh_7".
        return CatalogReloadKeys(
            pending = syncKey("${prefix}_pending_full_refresh", playlistId),
            requestedAt = syncKey("${prefix}_pending_full_requested_at_ms", playlistId),
            serial = syncKey("${prefix}_pending_serial", playlistId),
        )
    }

    /** Calcule les clés fortes de catalogue à partir des clés stockées, pas d'une liste fixe. */
    fun strongCatalogStateKeys(allKeys: Collection<String>, playlistIds: Collection<String>): List<String> {
        // Ids are trimmed, blank ids are dropped and duplicates are removed. With no usable id,
        // only the global keys can match.
        val suffixes = playlistIds
            .mapNotNull { it.trim().takeIf { value -> value.isNotBlank() } }
            .distinct()
            .map { "_$it" }
        // A per-playlist key must end with "_<id>" and also start with a listed prefix. For
        // example, "vod_category_last_sync_42" matches when playlist "42" is given. The result is
        // sorted so its order does not depend on the input collection.
        return allKeys.filter { key ->
            key in STRONG_CATALOG_GLOBAL_KEYS || (
                suffixes.any { key.endsWith(it) } &&
                    STRONG_CATALOG_STATE_PREFIXES.any(key::startsWith)
                )
        }.sorted()
    }

    /** Calcule une clé de synchronisation d'après une playlist optionnelle. */
    fun syncKey(base: String, playlistId: String?): String = playlistId
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { "${base}_$it" }
        ?: base

    /**
     * Indique si l'application était déjà installée sur cet appareil : compte
     * présent, ou dernière mise à jour postérieure à la première installation.
     */
    fun installedBefore(
        firstInstallTimeMs: Long,
        lastUpdateTimeMs: Long,
        hasAccount: Boolean
    ): Boolean = hasAccount || (
        firstInstallTimeMs > 0 && lastUpdateTimeMs > firstInstallTimeMs
        )
}
