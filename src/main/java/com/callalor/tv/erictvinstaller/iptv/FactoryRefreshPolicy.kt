package com.callalor.tv.erictvinstaller.iptv

/**
 * Pure policy of "Remettre l'application à neuf".
 *
 * Kept framework-free: the UI gating, the step ordering and the forbidden user-facing
 * wording need no Android.
 */
object FactoryRefreshPolicy {

    /** Title shown in the button. */
    const val ROW_TITLE = "Remettre l'application à neuf"

    /** Wording of the two labelled overlays. */
    const val OVERLAY_TEMP_DATA = "Remise à neuf : données temporaires"
    const val OVERLAY_VOD_SERIES = "Remise à neuf : films et séries"

    /** Row subtitle when the refresh can be started. */
    const val ROW_SUBTITLE_READY =
        "Efface les données temporaires et recharge la liste des chaînes. " +
            "Votre compte, vos profils, vos favoris et vos réglages sont conservés."

    /** Explanation replacing the row while anything plays. */
    const val ROW_SUBTITLE_PLAYING = "Arrêtez la lecture d'abord"

    /** Explanation shown while another operation is already running. */
    const val ROW_SUBTITLE_BUSY = "Patientez, une mise à jour est en cours"

    /** Confirmation dialog wording. */
    const val DIALOG_TITLE = "Remettre l'application à neuf ?"
    /**
     * This text is shown to the client, so it must avoid every entry of FORBIDDEN_CLIENT_WORDS.
     */
    const val DIALOG_BODY =
        "L'application efface ses données temporaires et recharge la liste des " +
            "chaînes, films et séries. Votre compte, vos profils, vos favoris et vos " +
            "réglages sont conservés. Cela prend une minute."
    const val DIALOG_CONFIRM = "Oui, remettre à neuf"
    const val DIALOG_CANCEL = "Annuler"

    /** Toast shown once the whole refresh succeeded. */
    const val TOAST_DONE = "Application remise à neuf."

    /** Words that must not appear in the client-facing wording. */
    val FORBIDDEN_CLIENT_WORDS = listOf("cache", "préférences", "preferences", "base de données", "serveur")

    /** Ordered steps of the refresh. Declaration order is the execution order. */
    enum class Step(val runsInFactoryRefresh: Boolean) {
        // Only this step is flagged true; plan(false) returns just this step, while plan(true)
        // returns all four in declaration order.
        DEVICE_HOUSEKEEPING(true),

        CLEAR_VOD_SERIES_CATALOG(false),

        RELOAD_CHANNEL_LIST(false),

        RETURN_TO_PROFILE_CHOOSER(false)
    }

    /** Gating of the Réglages row. */
    data class RowState(val enabled: Boolean, val subtitle: String)

    /** True when any of the reported playback sources is active. */
    fun playbackInProgress(
        liveSessionActive: Boolean,
        radioActive: Boolean,
        fullscreenPlayerOpen: Boolean = false,
        anyPlaybackReported: Boolean = false,
    ): Boolean = liveSessionActive || radioActive || fullscreenPlayerOpen || anyPlaybackReported

    /**
     * Decides whether the row can offer the refresh and which subtitle to show.
     * Playback blocks it; an operation already running asks the user to wait.
     */
    fun rowState(playbackInProgress: Boolean, operationInFlight: Boolean): RowState = when {
        // Playback is checked first, so when something plays and an operation also runs, the
        // playing subtitle wins.
        playbackInProgress -> RowState(false, ROW_SUBTITLE_PLAYING)
        // Reached only when nothing plays; the row stays disabled until the running operation
        // ends.
        operationInFlight -> RowState(false, ROW_SUBTITLE_BUSY)
        else -> RowState(true, ROW_SUBTITLE_READY)
    }

    /** The device steps run during the refresh. */
    fun deviceSteps(strong: Boolean): List<UpdateHousekeepingPolicy.Step> =
        UpdateHousekeepingPolicy.stepsFor(strong)

    /** Sequence the refresh executes, in order. */
    fun plan(strong: Boolean): List<Step> = if (strong) Step.values().toList() else listOf(Step.DEVICE_HOUSEKEEPING)
}
