package com.callalor.tv.erictvinstaller.iptv

/**
 * Choix de la page de démarrage.
 *
 * Politique PURE et testable (aucun Android SDK) : elle transforme un état de
 * démarrage (TvStartPageState), l'état local et les listes de contenus
 * jouables en une décision de lancement, sans jamais contourner une section
 * verrouillée par le contrôle parental.
 *
 * Contrat de repli :
 *  - mode "last", vide ou inconnu => on conserve la vraie dernière page.
 *  - id de chaîne introuvable, liste vide, section verrouillée
 *    => repli sûr (section d'accueil ou section du mode), jamais de crash.
 */
object StartPagePolicy {

    /** Section de TvLastState désignant une écoute radio. */
    const val LAST_STATE_SECTION_RADIO = "radio"

    /** Mode dynamique : délègue à TvLastState. */
    const val MODE_LAST = "last"
    /** Ouvre la section d'accueil. */
    const val MODE_HOME = "home"
    // Pages dédiées
    const val MODE_TV = "tv"
    const val MODE_RADIO = "radio"
    const val MODE_MOVIES = "movies"
    const val MODE_SERIES = "series"
    const val MODE_REPLAY = "replay"
    /** Lecture directe d'une chaîne live mémorisée. */
    const val MODE_DIRECT = "direct"
    /** Lecture directe d'une station RADIO mémorisée. */
    const val MODE_DIRECT_RADIO = "direct_radio"

    /** Modes connus. */
    val KNOWN_MODES: Set<String> = setOf(
        MODE_LAST, MODE_HOME, MODE_TV, MODE_RADIO, MODE_MOVIES, MODE_SERIES,
        MODE_REPLAY, MODE_DIRECT, MODE_DIRECT_RADIO
    )

    /** Sections « applicables » (ce sont celles qui peuvent ouvrir une page). */
    const val SECTION_HOME = "home"
    const val SECTION_TV = "tv"
    const val SECTION_RADIO = "radio"
    const val SECTION_MOVIES = "movies"
    const val SECTION_SERIES = "series"
    const val SECTION_REPLAY = "replay"

    /**
     * Five minutes, 300_000 ms, is the most a remote timestamp may run ahead of the local clock
     * and still count as newer in merge.
     */
    private const val FUTURE_STAMP_TOLERANCE_MS = 5 * 60_000L

    /** Normalise un mode (trim + lower). Le mode "last" ou absent devient vide. */
    fun normalizeMode(mode: String?): String = mode.orEmpty().trim().lowercase().let {
        // For example " LAST " trims and lowercases to "last" and then becomes "", so callers only
        // need to test for a blank mode.
        if (it == MODE_LAST) "" else it
    }

    /** Vrai si le mode délègue à TvLastState (mode "last" ou vide). */
    fun isLastPage(mode: String): Boolean = normalizeMode(mode).isBlank()

    /**
     * Normalise un état : ne conserve channelId/channelName que pour un mode de
     * lecture directe (sinon vidés) ; channelName n'est gardé que si channelId
     * est renseigné.
     */
    fun normalizeState(state: TvStartPageState): TvStartPageState {
        val mode = normalizeMode(state.mode)
        val directMode = mode == MODE_DIRECT || mode == MODE_DIRECT_RADIO
        return TvStartPageState(
            mode = mode,
            // Le mode direct (TV) et le mode direct radio partagent le même
            // champ channelId ; vide pour tout autre mode.
            channelId = if (directMode) state.channelId.trim() else "",
            channelName = if (directMode && state.channelId.trim().isNotBlank()) state.channelName.trim() else "",
            updatedAtMs = state.updatedAtMs
        )
    }

    /**
     * Candidats de chaîne : la chaîne mémorisée explicitement, puis en repli
     * la dernière chaîne lue localement ; vides écartés, sans doublons.
     */
    fun channelCandidates(state: TvStartPageState, lastChannelId: String): List<String> =
        listOf(state.channelId, lastChannelId)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Same order as channelCandidates: the stored station first, then the last one played locally.
     */
    fun radioCandidates(state: TvStartPageState, lastRadioId: String): List<String> =
        listOf(state.channelId, lastRadioId)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Dernier id RADIO local : le streamId du dernier état s'il s'agit d'une
     * écoute radio, sinon le premier id non vide de la liste récente radio.
     * "" si rien n'est disponible.
     */
    fun lastRadioId(lastState: TvLastState, recentRadioIds: List<String>): String {
        if (lastState.section.trim().equals(LAST_STATE_SECTION_RADIO, ignoreCase = true) &&
            lastState.streamId.trim().isNotBlank()
        ) return lastState.streamId.trim()
        return recentRadioIds.map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
    }

    /**
     * Dernier id TV local : le streamId du dernier état s'il n'est pas un état
     * radio, sinon le premier id non vide de la liste « récents TV ».
     * "" si rien n'est disponible.
     */
    fun lastTvChannelId(lastState: TvLastState, recentTvIds: List<String>): String {
        // Any section other than radio, blank included, counts as TV here.
        if (!lastState.section.trim().equals(LAST_STATE_SECTION_RADIO, ignoreCase = true) &&
            lastState.streamId.trim().isNotBlank()
        ) return lastState.streamId.trim()
        return recentTvIds.map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
    }

    /**
     * Mapping parental → ensemble des sections interdites. Le verrouillage du
     * live interdit aussi le replay. Parental désactivé => ensemble vide.
     */
    fun lockedSections(parental: TvParentalState): Set<String> {
        // When parental control is off, the lock flags are ignored.
        if (!parental.enabled) return emptySet()
        return buildSet {
            // Locking live also blocks replay, so lockReplay only adds something when lockLive is
            // off.
            if (parental.lockLive) { add(SECTION_TV); add(SECTION_REPLAY) }
            if (parental.lockRadio) add(SECTION_RADIO)
            if (parental.lockMovies) add(SECTION_MOVIES)
            if (parental.lockSeries) add(SECTION_SERIES)
            if (parental.lockReplay) add(SECTION_REPLAY)
        }
    }

    /** Contexte pré-collecté nécessaire à la décision pure. */
    data class Context(
        val lockedSections: Set<String> = emptySet(),
        val lastChannelId: String = "",
        val playableChannelIds: Set<String> = emptySet(),
        val replayChannelIds: List<String> = emptyList(),
        /** Dernière station radio lue (repli du mode radio direct). */
        val lastRadioId: String = "",
        /** Stations radio jouables. */
        val playableRadioIds: Set<String> = emptySet()
    )

    /** Décision de lancement. */
    sealed class Decision {
        /** Ne rien faire : la dernière page est conservée. */
        object LastPage : Decision()

        /** Ouvre la section donnée. */
        data class OpenSection(val section: String) : Decision()

        /** Lance directement le player sur cette chaîne live. */
        data class PlayChannel(val channelId: Int) : Decision()

        /** Ouvre le replay de cette chaîne. */
        data class OpenReplay(val channelId: Int) : Decision()

        /** Lance directement le player sur cette station RADIO. */
        data class PlayRadio(val radioId: Int) : Decision()
    }

    /**
     * Décide quoi faire d'un état de démarrage. Pur :
     *  - mode last/vide/inconnu -> LastPage (la vraie dernière page)
     *  - home                    -> OpenSection(HOME)
     *  - direct                  -> PlayChannel(premier candidat jouable) ou repli OpenSection(HOME)
     *  - replay                  -> OpenReplay(premier id valide) ou repli OpenSection(TV)
     *  - direct_radio            -> PlayRadio(premier candidat jouable) ou repli OpenSection(RADIO)
     *  - section précise         -> OpenSection(section) si non verrouillée
     *    sinon repli OpenSection(HOME).
     */
    fun resolve(state: TvStartPageState, context: Context): Decision {
        val mode = normalizeMode(state.mode)
        // MODE_LAST is in KNOWN_MODES but never reaches this test, because normalizeMode has
        // already turned it into "". The blank check covers it.
        if (mode.isBlank() || mode !in KNOWN_MODES) return Decision.LastPage
        return when (mode) {
            MODE_HOME -> Decision.OpenSection(SECTION_HOME)
            MODE_DIRECT -> {
                // A locked live section sends the user home, not to the TV section, so a locked
                // page never opens.
                if (SECTION_TV in context.lockedSections) {
                    Decision.OpenSection(SECTION_HOME)
                } else {
                    val channelId = channelCandidates(state, context.lastChannelId)
                        .firstOrNull { it in context.playableChannelIds }
                        ?.toIntOrNull()
                        ?.takeIf { it > 0 }
                    if (channelId != null) Decision.PlayChannel(channelId)
                    else Decision.OpenSection(SECTION_HOME)
                }
            }
            // Un id de replay irrécupérable ressort en OpenSection(TV).
            MODE_REPLAY -> {
                // The TV lock is also checked here, so a context whose locked sections were built
                // without lockedSections() still blocks replay when live is locked.
                if (SECTION_REPLAY in context.lockedSections || SECTION_TV in context.lockedSections) {
                    Decision.OpenSection(SECTION_HOME)
                } else {
                    // Replay ignores state.channelId and uses only the context list. Entries that
                    // are not numeric or not positive are skipped, and the next entry is tried.
                    val channelId = context.replayChannelIds
                        .mapNotNull { it.trim().toIntOrNull() }
                        .firstOrNull { it > 0 }
                    if (channelId != null) Decision.OpenReplay(channelId)
                    else Decision.OpenSection(SECTION_TV)
                }
            }
            // Lecture directe d'une station radio : premier candidat jouable,
            // sinon repli OpenSection(RADIO).
            MODE_DIRECT_RADIO -> {
                if (SECTION_RADIO in context.lockedSections) {
                    Decision.OpenSection(SECTION_HOME)
                } else {
                    // The state's id is checked against playableRadioIds. That is a different set
                    // from the one used for live channels.
                    val radioId = radioCandidates(state, context.lastRadioId)
                        .firstOrNull { it in context.playableRadioIds }
                        ?.toIntOrNull()
                        ?.takeIf { it > 0 }
                    if (radioId != null) Decision.PlayRadio(radioId)
                    else Decision.OpenSection(SECTION_RADIO)
                }
            }
            else -> {
                // tv / radio / movies / series
                if (mode in context.lockedSections) Decision.OpenSection(SECTION_HOME)
                else Decision.OpenSection(mode)
            }
        }
    }

    /**
     * Fusion locale/cloud : l'état distant l'emporte s'il est plus récent (et
     * pas trop dans le futur), ou si l'état local est encore vierge.
     */
    fun merge(local: TvStartPageState, remote: TvStartPageState, nowMs: Long = System.currentTimeMillis()): TvStartPageState {
        // For example, with nowMs = 1_000_000, a remote stamp of 1_300_000 is accepted and
        // 1_300_001 is not.
        val remoteIsNotFuture = remote.updatedAtMs <= nowMs + FUTURE_STAMP_TOLERANCE_MS
        // The comparison is strict, so on equal timestamps the local state is kept.
        val remoteIsNewer = remote.updatedAtMs > local.updatedAtMs && remoteIsNotFuture
        // A local state equal to a freshly constructed TvStartPageState counts as never set. Any
        // non-default remote then wins, whatever its timestamp, even one far in the future.
        val firstCloudSeed = local == TvStartPageState() && remote != TvStartPageState()
        return if (remoteIsNewer || firstCloudSeed) remote else local
    }
}
