package com.callalor.tv.erictvinstaller.iptv

/**
 * Politique décidant, à partir de faits déjà observés sur le fichier d'index EPG,
 * quel niveau de vérification appliquer.
 *
 * Pas d'I/O ici.
 */
object EpgIndexUsabilityPolicy {

    /** Verdict d'utilisabilité du fichier d'index. */
    enum class UsableVerdict {
        /** Fichier absent (ou vide). */
        ABSENT,
        /** Fichier de confiance sur le main thread : accepté sans ouverture. */
        TRUSTED_WITHOUT_OPEN,
        /** Fichier présent, à ouvrir et inspecter. */
        OPEN_AND_INSPECT,
    }

    /**
     * Niveau de vérification approfondie à appliquer :
     * - fichier de confiance et non vide → [DeepCheck.SKIP] ;
     * - sinon, sur le main thread → [DeepCheck.DEFER_TO_BACKGROUND] ;
     * - sinon → [DeepCheck.RUN_HERE].
     */
    fun deepCheck(onMainThread: Boolean, trusted: Boolean, fileLen: Long): DeepCheck = when {
        // Trust is checked before the thread. A trusted non-empty file skips the deep check even
        // on the main thread, but an empty trusted file does not.
        trusted && fileLen > 0L -> DeepCheck.SKIP
        onMainThread -> DeepCheck.DEFER_TO_BACKGROUND
        else -> DeepCheck.RUN_HERE
    }

    /**
     * Verdict à partir des mêmes faits :
     * - fichier absent ou vide → [UsableVerdict.ABSENT] ;
     * - fichier de confiance ET sur le main thread → [UsableVerdict.TRUSTED_WITHOUT_OPEN] ;
     * - sinon → [UsableVerdict.OPEN_AND_INSPECT].
     */
    fun usableVerdict(onMainThread: Boolean, trusted: Boolean, fileLen: Long): UsableVerdict = when {
        // Emptiness wins over trust: a zero-length file is ABSENT even if trusted.
        fileLen <= 0L -> UsableVerdict.ABSENT
        // Only the main thread accepts trust without opening. Background callers always inspect
        // the file.
        onMainThread && trusted -> UsableVerdict.TRUSTED_WITHOUT_OPEN
        else -> UsableVerdict.OPEN_AND_INSPECT
    }

    /** Clé de log : nom du verdict suivi du thread (`@main` ou `@bg`). */
    fun verdictLogKey(verdict: UsableVerdict, onMainThread: Boolean): String =
        verdict.name + (if (onMainThread) "@main" else "@bg")

    /**
     * Le fichier peut-il être marqué de confiance après une inspection légère ?
     * Uniquement hors du main thread.
     */
    fun mayTrustAfterLightInspection(onMainThread: Boolean): Boolean = !onMainThread

    enum class DeepCheck { SKIP, RUN_HERE, DEFER_TO_BACKGROUND }
}
