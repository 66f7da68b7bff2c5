package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Identité d'un programme rattrapable : son id du portail, sinon son début et son titre. */
internal fun XtreamCatchupProgram.replayProgramIdentity(): String =
    id?.takeIf { it.isNotBlank() } ?: "$startMs|$title"

/**
 * Le programme rattrapable du portail qui correspond à [program] (un programme du guide) : même
 * identité, sinon celui qui commence à moins d'une minute de lui ; seuls ceux qui ont une archive.
 */
internal fun programGuideMatchCatchupProgram(
    program: XtreamCatchupProgram,
    programs: List<XtreamCatchupProgram>,
): XtreamCatchupProgram? {
    val archived = programs.filter { it.hasArchive }
    return archived.firstOrNull { it.replayProgramIdentity() == program.replayProgramIdentity() }
        ?: archived.minByOrNull { abs(it.startMs - program.startMs) }?.takeIf { abs(it.startMs - program.startMs) < 60_000L }
}

/** "HH:mm - HH:mm" d'un programme, à l'heure de l'appareil. */
internal fun formatEpgTimeRange(startMs: Long, endMs: Long): String {
    val format = SimpleDateFormat("HH:mm", Locale.FRENCH)
    return "${format.format(Date(startMs))} - ${format.format(Date(endMs))}"
}

/** Une durée ou une position du lecteur : "m:ss", "h:mm:ss" à partir d'une heure. */
internal fun formatPlayerTime(ms: Long): String {
    val s = ms.coerceAtLeast(0L) / 1000
    return if (s >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
}

/**
 * L'élément lu du programme rattrapable [program] de [stream], à [positionMs] de son début : l'adresse
 * timeshift.php part de la minute qui précède la position moins la marge d'URL
 * ([TimeshiftEdgePolicy.urlBasePositionMs]), base gardée sur la ligne du programme.
 */
internal fun replayPlayingItem(api: XtreamApi, stream: XtreamStream, program: XtreamCatchupProgram, positionMs: Long = 0L): PlayingItem {
    val urlBase = TimeshiftEdgePolicy.urlBasePositionMs(program.startMs, positionMs.coerceAtLeast(0L))
    val urlStartMs = program.startMs + urlBase
    val urlStartRaw = XtreamServerClock.shiftWallRaw(program.startRaw, program.startMs, urlBase)
    val minutes = ((maxOf(program.endMs, urlStartMs + 60_000L) - urlStartMs + 59_999L) / 60_000L).toInt()
    return PlayingItem(
        title = program.title,
        url = api.buildTimeshiftUrl(stream.id, urlStartMs, urlStartRaw, minutes),
        contentType = "REPLAY",
        contentId = stream.id,
        posterUrl = stream.icon,
        synopsisText = program.description,
        startPositionMs = positionMs,
        replayUrlBasePositionMs = urlBase,
        replayProgramStartMs = program.startMs,
        replayProgramKey = program.replayProgramIdentity(),
        expectedDurationMs = (program.endMs - program.startMs).coerceAtLeast(0L),
    )
}

/**
 * Cible d'un saut de [deltaMs] depuis [positionMs] dans [program] : dans la durée du programme, et
 * tenue à la garde du direct quand [TimeshiftEdgePolicy.caughtUpLive] dit qu'elle l'atteint
 * (second = tenue au bord).
 */
internal fun replaySeekTarget(program: XtreamCatchupProgram, positionMs: Long, deltaMs: Long, nowMs: Long): Pair<Long, Boolean> {
    val durationMs = TimeshiftEdgePolicy.programDurationMs(nowMs, program.startMs, program.endMs)
    val target = (positionMs + deltaMs).coerceIn(0L, durationMs)
    if (!TimeshiftEdgePolicy.caughtUpLive(program.startMs + target, nowMs)) return target to false
    val edge = (nowMs - TimeshiftEdgePolicy.EXTEND_LIVE_EDGE_GUARD_MS - program.startMs).coerceIn(0L, durationMs)
    return minOf(target, edge) to true
}

/** Le replay en cours du lecteur : la chaîne et son programme. */
internal data class ReplayPlayback(val stream: XtreamStream, val program: XtreamCatchupProgram)

/**
 * Replay et guide du lecteur : la chaîne d'un élément lu, ses programmes rattrapables, le départ
 * d'un programme (menu Replay, ou guide par [programGuideReplayJob]), les sauts dans le programme
 * (commis par [ReplayUrlSeekController], tenus avant le direct) et le retour au direct, qui
 * termine le replay.
 */
internal class PlayerReplayController(var state: AppRootRenderLayerHostState) {
    var current by mutableStateOf<ReplayPlayback?>(null)
        private set
    private val programGuideReplayGeneration = AtomicInteger()
    private val seekController = ReplayUrlSeekController(state.scope)

    private fun api(): XtreamApi? = state.xtreamConnection.readyXtreamApiOrNull("player_replay")

    /** La chaîne de [item] : celle du replay en cours, sinon la chaîne de la liste lue en direct. */
    fun channelOf(item: PlayingItem): XtreamStream? =
        if (item.contentType == "REPLAY") current?.stream
        else state.catalogUiState.streamsState.value.firstOrNull { it.id == item.contentId && it.type == ContentType.LIVE }

    /** Programmes du portail pour la chaîne (liste rattrapable et guide). */
    suspend fun programs(stream: XtreamStream): Pair<String?, List<XtreamCatchupProgram>> =
        withContext(Dispatchers.IO) { api()?.getCatchupPrograms(stream.id) } ?: (null to emptyList())

    fun play(stream: XtreamStream, program: XtreamCatchupProgram, positionMs: Long = 0L) {
        val api = api() ?: return
        current = ReplayPlayback(stream, program)
        // The player replaces its own stream: no new double-connection prompt.
        state.launchPlayback("player_replay", replayPlayingItem(api, stream, program, positionMs), skipDoubleConnectionCheck = true)
    }

    /** Un programme passé du guide : le programme rattrapable qui lui correspond part du début. */
    fun playFromGuide(stream: XtreamStream, program: XtreamCatchupProgram) {
        val api = api() ?: return
        val generation = programGuideReplayGeneration.incrementAndGet()
        state.scope.launch {
            programGuideReplayJob(
                programGuideReplayGeneration, generation, state.baseState.uiState, state.playbackDetailsState.playbackState,
                stream, { state.go(it, false) }, { state.navigationState.paneDepthState.value = it },
                { s, p, _, _, _, resumeMs -> play(s, p, resumeMs ?: 0L) }, api, program
            )
        }
    }

    /**
     * Replay d'un match des résultats sportifs ([sportsReplayJob]) : le programme rattrapable de sa
     * chaîne, sinon celui d'une chaîne de sa famille qui nomme les deux équipes, part du début.
     */
    fun playSportsMatch(stream: XtreamStream, program: XtreamCatchupProgram, match: SportsResultsMatch, family: List<XtreamStream>) {
        val api = api() ?: return
        val generation = programGuideReplayGeneration.incrementAndGet()
        val base = state.baseState
        state.scope.launch {
            sportsReplayJob(
                programGuideReplayGeneration, generation, base.uiState, state.playbackDetailsState.playbackState,
                { state.go(it, false) }, { state.navigationState.paneDepthState.value = it },
                { s, p, _, _, _, resumeMs -> play(s, p, resumeMs ?: 0L) }, api, stream, program, family,
                base.prefs, base.activeUserProfileIdState.value, match
            )
        }
    }

    /** Saute de [deltaMs] depuis [positionMs] ; vrai quand la cible est tenue au bord du direct. */
    fun seek(positionMs: Long, deltaMs: Long): Boolean {
        val replay = current ?: return false
        val (target, held) = replaySeekTarget(replay.program, positionMs, deltaMs, System.currentTimeMillis())
        seekController.schedule(ReplayUrlSeekRequest(target, SEEK_DEBOUNCE_MS, SEEK_MIN_INTERVAL_MS, 0L, {}, { _, _ -> }) {
            play(replay.stream, replay.program, it)
        })
        return held
    }

    /** Retour au direct : la chaîne du replay repart en direct, le replay est terminé. */
    fun returnToLive() {
        val stream = current?.stream ?: return
        val api = api() ?: return
        seekController.reset("return_to_live")
        current = null
        state.clearTvReplayStateForLivePlayback()
        state.launchPlayback("replay_return_live", livePlayingItem(api, stream), skipDoubleConnectionCheck = true)
    }

    /** Une chaîne de l'historique du lecteur, en direct (adresse du portail, ligne du catalogue). */
    fun playHistoryChannel(streamId: Int) {
        val api = api() ?: return
        state.scope.launch {
            val channel = withContext(Dispatchers.IO) {
                runCatching { state.catalogDao.getStreamsByIds("LIVE", listOf(streamId)).firstOrNull() }.getOrNull()
            } ?: return@launch
            seekController.reset("history_channel")
            current = null
            state.launchPlayback("player_history", PlayingItem(
                title = channel.name,
                url = api.buildLiveUrl(channel.id, channel.containerExtension),
                epg = emptyList(),
                contentType = "LIVE",
                contentId = channel.id,
                posterUrl = channel.icon,
                sources = runCatching { api.buildLiveSources(channel.id, channel.containerExtension, forCast = false) }.getOrElse { emptyList() }
            ), skipDoubleConnectionCheck = true)
        }
    }

    private companion object {
        const val SEEK_DEBOUNCE_MS = 400L
        const val SEEK_MIN_INTERVAL_MS = 1_000L
    }
}
