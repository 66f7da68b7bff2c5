package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

import kotlinx.coroutines.Job

/** Groupe regroupant l'etat UI lie à la lecture (selection, plein écran, replay). */
internal class AppRootPlaybackUiState {

    // Core / misc.
    var focusedLiveStreamId by mutableStateOf<Int?>(null)

    // Playback / replay.
    var tvListFocusedStreamId by mutableStateOf<Int?>(null)
    /** Instant de la derniere demande de recentrage focus de la liste TV. */
    var focusTvListSyncRequestAtMs: Long = 0L
    var livePreviewHiddenByFullscreen by mutableStateOf(false)
    var tvReplayChannel by mutableStateOf<XtreamStream?>(null)
    var tvReplayLoading by mutableStateOf(false)
    var tvReplayError by mutableStateOf<String?>(null)
    var tvReplayDayGroups by mutableStateOf<List<ReplayDayGroupUi>>(emptyList())
    /**
     * The map type is read-only, so an update means assigning a new map, for example `old + (key
     * to entity)`. That assignment is what notifies readers; the same rule applies to
     * tvReplayProgressByKey.
     */
    var replayPlaybackMemoryByKey by mutableStateOf<Map<String, PlaybackEntity>>(emptyMap())
    var tvReplayProgressByKey by mutableStateOf<Map<String, PlaybackEntity>>(emptyMap())
    /**
     * Tick bumped to re-read replay progress. Only a change in the number counts, so repeated
     * refreshes need distinct values, and 0 is simply the starting point.
     */
    var tvReplayProgressRefreshTick by mutableIntStateOf(0)
    var sharedLivePreviewBounds by mutableStateOf<Rect?>(null)
    var timeshiftMinimized by mutableStateOf(false)
    var timeshiftMiniExplicitlyRequested by mutableStateOf(false)
    var replayMinimized by mutableStateOf(false)
    var replayMiniExplicitlyRequested by mutableStateOf(false)
    /** Evite la restauration automatique MINI → plein écran juste après un passage volontaire en MINI. */
    var replayMiniRestoreBlockedUntilMs by mutableStateOf(0L)
    /** Incrémenté à chaque touche traitée par le player timeshift (même touche répétée). */
    var timeshiftParentKeySequence by mutableIntStateOf(0)
    /** Commandes clavier en attente pour le player timeshift. */
    var timeshiftParentKeyCommands by mutableStateOf<List<TimeshiftPlayerKeyCommand>>(emptyList())
    /** true pendant l'autoplay / choix de fin timeshift : le player overlay a le focus modal. */
    var timeshiftPlayerOverlayBlocksParentKeys by mutableStateOf(false)
    /** Empêche le retour automatique MINI → plein écran juste après la sortie du mini. */
    var timeshiftMiniRestoreBlockedUntilMs by mutableStateOf(0L)
    /** Force le plein écran pendant un seek timeshift (post-buffering). */
    var timeshiftSeekFullscreenLockUntilMs by mutableStateOf(0L)
    var returningToLiveFullscreen by mutableStateOf(false)
    /** Libération de la surface TV externe en cours. */
    var tvExternalSurfaceReleaseInProgress by mutableStateOf(false)
    /**
     * Invalidation counter, the one deferredPlaybackLaunchGeneration is described as analogous to.
     * Incrementing it makes the value held by earlier work differ from the current one.
     */
    var tvSurfaceTransitionGeneration by mutableIntStateOf(0)
    var tvReplayLoadGeneration by mutableIntStateOf(0)
    /** Cooldown entre tentatives de démarrage timeshift pour éviter les doubles requêtes provider. */
    var timeshiftStartBlockedUntilMs by mutableStateOf(0L)
    /**
     * Lancements de lecture différés.
     * - deferredPlaybackLaunchGeneration : compteur d'invalidation (analogue à tvSurfaceTransitionGeneration).
     * - deferredPlaybackLaunchJob : job de lancement différé.
     * - deferredReplayProfilePushJob (hors état Compose) : push profil replay différé.
     */
    var deferredPlaybackLaunchGeneration by mutableIntStateOf(0)
    /**
     * This job is Compose state, so assigning a new one notifies readers. The setter only stores
     * the value and never cancels the previous job.
     */
    var deferredPlaybackLaunchJob by mutableStateOf<Job?>(null)
    /**
     * This is a plain field, not Compose state. Replacing it never triggers recomposition, unlike
     * deferredPlaybackLaunchJob above. Assigning a new job does not cancel the one it replaces.
     */
    var deferredReplayProfilePushJob: Job? = null

    // Radio.
    var hoveredRadioStreamId by mutableStateOf<Int?>(null)
    var radioListFocusedStreamId by mutableStateOf<Int?>(null)
    var lastRadioStreamId by mutableStateOf<Int?>(null)
    var radioPaneDepthBeforeFullscreen by mutableStateOf<Int?>(null)
    var radioFullscreenReturnHomeOnExit by mutableStateOf(false)
    var radioFullscreenReturnSearchOnExit by mutableStateOf(false)
    var radioReturnAfterDetails by mutableStateOf<RadioNowPlaying?>(null)
    var radioReturnAfterDetailsWasPlaying by mutableStateOf(false)
    var radioPlaybackVisualState by mutableStateOf(RadioPlaybackVisualState.IDLE)
    var radioPlaybackErrorLabel by mutableStateOf<String?>(null)
    var radioBackgroundShouldAutoResume by mutableStateOf(false)
    var radioBackgroundHasMedia by mutableStateOf(false)
    var radioPlaybackRequestToken by mutableIntStateOf(0)
    var radioPlaybackJob by mutableStateOf<Job?>(null)
    var showRadioSleepTimerDialog by mutableStateOf(false)
    var radioSleepTimerReturnToList by mutableStateOf(false)
    var showRadioBackgroundPicker by mutableStateOf(false)
    var radioSleepTimerJob by mutableStateOf<Job?>(null)
    var radioSleepTimerEndMs by mutableStateOf(0L)

    // TV (navigation + flux).
    var lastLiveStreamId by mutableStateOf<Int?>(null)
    var lastLiveCategoryId by mutableStateOf<Int?>(null)
    var activeLiveReturnCategoryId by mutableStateOf<Int?>(null)
    /**
     * Cached lists are only seen as changed when a new list is assigned. Equal content written
     * again does not notify readers, because mutableStateOf compares by structural equality.
     */
    var lastTvCategoriesCache by mutableStateOf<List<XtreamCategory>>(emptyList())
    var lastTvStreamsCache by mutableStateOf<List<XtreamStream>>(emptyList())
    /** Memo interne de `liveRows` : evite de le re-calculer a chaque rendu Compose. */
    var liveRowsMemo: LiveRowsMemo? = null
    var lastTvSelectedIndexCache by mutableIntStateOf(0)
    var tvLiveFocusIndex by mutableIntStateOf(0)
    /**
     * These are request counters. Writing a value equal to the current one to Compose state
     * notifies nobody, so a repeated request has to change the number, for example 3 to 4, rather
     * than reassign it.
     */
    var tvLiveFocusRestoreToken by mutableIntStateOf(0)
    var livePlayerFocusRequestToken by mutableIntStateOf(0)
    var livePlayerControlsRequestToken by mutableIntStateOf(0)
    var liveMiniEpgRequestToken by mutableIntStateOf(0)
    var liveFullscreenReturnSearchOnExit by mutableStateOf(false)
    var liveFullscreenControlsVisible by mutableStateOf(false)
    /**
     * This is a deadline in milliseconds. The initial 0 lies in the past for any positive clock,
     * so no lock applies until a later deadline is stored.
     */
    var liveFullscreenPreviousZapLockUntilMs by mutableStateOf(0L)
    /**
     * Timestamp (ms) jusqu'auquel les entrées clavier/DPAD globales sont ignorées
     * après un retour vers le live. 0 = inactif.
     */
    var returnToLiveInputGuardUntilMs by mutableStateOf(0L)
    var liveFullscreenZapLastArrowAtMs by mutableStateOf(0L)
    var radioFocusIndex by mutableIntStateOf(0)
    var radioFocusRestoreToken by mutableIntStateOf(0)
    var lastVodStreamId by mutableStateOf<Int?>(null)
    var lastSeriesStreamId by mutableStateOf<Int?>(null)
    var lastLiveUrl by mutableStateOf<String?>(null)
    var lastVodUrl by mutableStateOf<String?>(null)
    var lastSeriesUrl by mutableStateOf<String?>(null)

    // ── Lecteur Live partagé (preview + plein écran) ─────────────────────────────

    /** Index de la tentative cascade source (0 = primaire, 1+ = backup sources). */
    var sharedLiveActiveSourceIndex by mutableIntStateOf(0)

    /** True une fois la première image rendue. */
    var sharedLiveRenderedFirstFrame by mutableStateOf(false)

    /** Flux marqué comme définitivement indisponible. */
    var sharedLiveFinalUnavailable by mutableStateOf(false)

    var sharedLiveStatusLabel by mutableStateOf<String?>(null)
    /**
     * Public holder for the buffered percentage. The sharedLiveBufferedPercent property below
     * reads and writes this same object's intValue, so both names always hold the same number, and
     * a write through either one notifies Compose readers.
     */
    val sharedLiveBufferedPercentState: MutableIntState = mutableIntStateOf(0)
    var sharedLiveBufferedPercent: Int
        get() = sharedLiveBufferedPercentState.intValue
        set(value) {
            sharedLiveBufferedPercentState.intValue = value
        }

    /** Clé de la lecture active. */
    var sharedLivePlaybackKey by mutableStateOf<String?>(null)

    /** Clé de la dernière lecture demandée. */
    var sharedLiveRequestedPlaybackKey by mutableStateOf<String?>(null)

    /** True quand le live partagé est mis en pause pour le timeshift. */
    var sharedLivePausedForTimeshift by mutableStateOf(false)

    /** elapsedRealtime à laquelle l'utilisateur a mis le flux en pause manuelle ; 0 = lecture normale. */
    var sharedLiveUserPausedAtElapsedMs by mutableStateOf(0L)

    /** Stream mis en pause manuellement ; évite l'auto-reprise sur un autre flux. */
    var sharedLiveUserPausedStreamId by mutableStateOf<Int?>(null)

    /** Message transitoire du player plein écran. */
    var livePlayerInfoMessage by mutableStateOf<String?>(null)

    /** Compteur incrémenté à chaque nouveau message ; évite qu'un ancien job efface le message en cours. */
    var livePlayerInfoMessageToken by mutableIntStateOf(0)

    /** Libération de la surface live en cours au retour du replay. */
    var replayReturnLiveSurfaceReleaseInProgress by mutableStateOf(false)

    /** Jeton invalidant les demandes de lecture live partagée obsolètes. */
    var sharedLivePlayRequestToken by mutableIntStateOf(0)

    /** Job de lecture live partagée en cours. */
    var sharedLivePlayJob by mutableStateOf<Job?>(null)

    /** Job unique de la cascade de récupération Live. */
    var sharedLiveRecoveryJob by mutableStateOf<Job?>(null)

    /** Génération d'attache de la surface LibVLC. */
    var sharedLiveSurfaceAttachGeneration by mutableIntStateOf(0)

    /** Preview à rejouer juste après la prochaine prise de surface VLC. */
    var sharedLiveDeferredPlayStreamId: Int = 0

    /** Cascade source préservée avec la preview différée. */
    var sharedLiveDeferredPlayIndex: Int = 0

    /** Horodatage de demande utilisé par le garde “première image” lié à cette lecture différée. */
    var sharedLiveLaunchStampAtRequest: Long = 0L

    /**
     * Génération de reset de la surface preview ; son incrément force un
     * détachement/réattachement de la vue du player.
     */
    var sharedLiveSurfaceResetGeneration by mutableIntStateOf(0)

    /** Timestamp du dernier rebuild du lecteur partagé (cooldown commun). */
    var sharedLiveLastRebuildAtMs by mutableStateOf(0L)

    /** Timestamp du dernier retry « même cible » de la preview. */
    var sharedLiveLastSamePreviewRetryAtMs by mutableStateOf(0L)

    /** Timestamp du dernier lancement d'un flux UHD. */
    var sharedLiveLastUhdPlayAtMs by mutableStateOf(0L)

    /** True quand LibVLC signale un buffering à 0. */
    var sharedLiveBufferingZeroActive by mutableStateOf(false)

    /** Génération pour invalider le timer de buffering 0%. */
    var sharedLiveBufferingZeroToken by mutableIntStateOf(0)

    /** Nombre de reprises légères après underflow audio, remis à zéro après lecture stable. */
    var sharedLiveUnderrunRetryAttempt by mutableIntStateOf(0)

    /** Génération du timer de lecture stable après underflow. */
    var sharedLiveStablePlaybackToken by mutableIntStateOf(0)

    /** Nombre de reprises automatiques après échec du premier rendu vidéo. */
    var sharedLiveFirstFrameRetryAttempt by mutableIntStateOf(0)

    /** Dernière identité média pour laquelle une recréation premier-rendu a été tentée. */
    var sharedLiveFirstFrameRetryKey by mutableStateOf<String?>(null)

    /** Génération du watchdog premier-rendu ; invalidée par vraie image, arrêt ou nouveau média. */
    var sharedLiveFirstFrameWatchdogToken by mutableIntStateOf(0)

    /** Timestamp (ms) du dernier vout observé ; `0` = aucun. */
    var sharedLiveLastVoutAtMs by mutableStateOf(0L)

    /** Retry après erreur VLC / flux. */
    var sharedLiveRetryAttempt by mutableIntStateOf(0)

    /**
     * Timestamp (ms) du dernier instant où la lecture live a réellement avancé.
     * `0L` tant qu'aucune progression n'a été observée.
     */
    @Volatile
    var sharedLiveLastProgressAtMs: Long = 0L

    /** Dernier `time` LibVLC observé pour détecter le blocage d'un flux figé sans erreur ; -1 = aucun. */
    @Volatile
    var sharedLiveLastObservedTimeMs: Long = -1L

    /** Tours de stall déjà consommés pour ce flux. */
    @Volatile
    var sharedLiveStallRetryAttempt: Int = 0

    /** `streamId` sur lequel les tours de stall ci-dessus ont été consommés. */
    @Volatile
    var sharedLiveStallRetryStreamId: Int? = null

    /** Stream du dernier burst de déconnexions réseau consécutives. */
    @Volatile
    var sharedLiveNetworkStallStreamId: Int? = null

    /** Début de la fenêtre d'agrégation des déconnexions réseau consécutives. */
    @Volatile
    var sharedLiveNetworkStallWindowStartMs: Long = 0L

    /** Nombre de relances déjà tentées dans la fenêtre. */
    @Volatile
    var sharedLiveNetworkStallRelaunches: Int = 0

    /** Tentatives de relance après un `Stopped` LibVLC. */
    var sharedLiveStoppedRecoveryAttempt: Int = 0

    /** Timestamp de la dernière relance après arrêt VLC (debounce). */
    var sharedLiveStoppedRecoveryAtMs: Long = 0L

    /** Timestamp du dernier événement reçu de LibVLC. */
    @Volatile
    var sharedLiveLastLibVlcEventAtMs: Long = 0L

    /** Flux dont le label de santé a entraîné la dernière relance. */
    var sharedLiveHealthLabelStreamId: Int? = null

    /** Dernier label diagnostic de santé utilisé pour une relance. */
    var sharedLiveHealthLabelCause: String? = null

    /** `true` quand l'app est au premier plan. */
    var appPlaybackInForeground by mutableStateOf(true)

    /** Reset de surface en attente avant la première attache (démarrage à froid). */
    var sharedLiveColdStartSurfaceResetPending by mutableStateOf(true)

    /**
     * Zap D-Pad différé en liste TV.
     * `zapPendingOffset` = delta depuis le canal courant.
     * `zapPreviewIdx` = index prévisualisé (null si preview = canal courant).
     * `zapCommitJobHeld` = job de commit différé.
     * `lastZapCommitAtMs` = timestamp du dernier commit.
     */
    var zapPendingOffset by mutableIntStateOf(0)
    /**
     * Combined with zapPendingOffset, this keeps the delayed zap. A null index means the preview
     * still shows the current channel, even while an offset is pending.
     */
    var zapPreviewIdx by mutableStateOf<Int?>(null)
    var zapCommitJobHeld by mutableStateOf<Job?>(null)
    var lastZapCommitAtMs by mutableStateOf(0L)

    /** True si la lecture du flux [streamId] est en pause manuelle. */
    fun isSharedLiveUserPausedFor(streamId: Int?): Boolean =
        sharedLiveUserPausedAtElapsedMs > 0L && streamId != null &&
            sharedLiveUserPausedStreamId == streamId

    /**
     * Resets both pause fields together. Once the stamp is 0, isSharedLiveUserPausedFor returns
     * false for every stream, including a null one, whatever the stored stream id.
     */
    fun clearSharedLiveUserPause() {
        sharedLiveUserPausedAtElapsedMs = 0L
        sharedLiveUserPausedStreamId = null
    }
}
