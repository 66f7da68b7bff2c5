/*
 * Finds the catch-up recording of a sports match and starts its replay, falling back to sibling
 * family streams when the requested stream has no exact match. On the IO dispatcher it fetches the
 * requested stream's programmes, tries an exact match, and otherwise searches the unprotected
 * family streams in parallel, keeping the best hit. The result is dropped if the shared generation
 * counter moved since the request. Otherwise the chosen stream, program and day groups drive the
 * playback state, the TV section and fullscreen playback; a failure ends in a toast.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import android.util.Log

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Body of [AppRootOtherSectionRouterHost]'s sports replay launch. */
internal suspend fun sportsReplayJob(
    programGuideReplayGeneration: AtomicInteger,
    requestGeneration: Int,
    uiState: AppRootUiState,
    playbackState: AppRootPlaybackUiState,
    go: (Section) -> Unit,
    setPaneDepth: (Int) -> Unit,
    startReplayPlayback: (
        stream: XtreamStream,
        program: XtreamCatchupProgram,
        playlist: List<XtreamCatchupProgram>,
        startIndex: Int,
        fullscreen: Boolean,
        resumeMs: Long?,
    ) -> Unit,
    api: XtreamApi,
    stream: XtreamStream,
    requestedProgram: XtreamCatchupProgram,
    familyStreams: List<XtreamStream>,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    match: SportsResultsMatch,
) {
        val lookup = try {
            withContext(Dispatchers.IO) {
                val (firstError, firstPrograms) = api.getCatchupPrograms(stream.id)
                val exact = sportsResultsMatchCatchupProgram(requestedProgram, firstPrograms)
                var resolvedStream = stream
                var resolvedPrograms = firstPrograms
                var resolvedProgram: XtreamCatchupProgram? = exact
                var source = "-"
                // The family search runs only when the exact match fails; until a family hit
                // replaces them, the resolved values are the requested stream's.
                if (resolvedProgram == null) {
                    // Family streams directly protected by the parental filter for the active
                    // profile are skipped.
                    val protectedIds = familyStreams
                        .filter { ParentalContentFilter.isTvStreamDirectlyProtected(prefs, activeUserProfileId, it.id) }
                        .map { it.id }
                        .toSet()
                    // The requested stream reuses its already loaded programmes; the other family streams are fetched in parallel.
                    val familyStreamsToCheck = listOf(stream to firstPrograms) + familyStreams
                        .filter { it.id !in protectedIds }
                        .map { it to null }
                    // One timestamp is shared so every candidate is judged against the same now.
                    val now = System.currentTimeMillis()
                    // coroutineScope waits for every async, and filterNotNull drops streams
                    // without a hit.
                    val familyHit = coroutineScope {
                        familyStreamsToCheck
                            .map { (candidate, preloaded) ->
                                async {
                                    // A failed fetch for one candidate counts as no programmes, so
                                    // it cannot fail the whole search.
                                    val candidatePrograms = preloaded ?: runCatching {
                                        api.getCatchupPrograms(candidate.id).second
                                    }.getOrDefault(emptyList())
                                    sportsResultsFamilyCatchupProgram(
                                        homeName = match.home.name,
                                        awayName = match.away.name,
                                        requestedProgram = requestedProgram,
                                        programs = candidatePrograms,
                                        nowMs = now,
                                    )?.let { replay ->
                                        Triple(candidate, replay, candidatePrograms)
                                    }
                                }
                            }
                            .map { it.await() }
                    }.filterNotNull()
                        .maxWithOrNull(compareBy<Triple<XtreamStream, XtreamCatchupProgram, List<XtreamCatchupProgram>>> {
                            (it.second.endMs - it.second.startMs) >= 3_600_000L
                        }.thenBy { it.second.startMs })
                    // The kept hit prefers programs lasting at least one hour (false sorts before
                    // true), then the latest start: a 45-minute hit at 20:00 loses to a two-hour
                    // hit at 18:00. With no hit, the program stays null.
                    if (familyHit != null) {
                        resolvedStream = familyHit.first
                        resolvedProgram = familyHit.second
                        resolvedPrograms = familyHit.third
                        source = "${familyHit.first.id}:${familyHit.second.title}"
                    }
                }
                // source stays "-" unless a family hit was taken, including when the exact match
                // succeeded.
                Log.i(
                    "EricTV.SportGuide",
                    "revoir: stream=${stream.id} candidats=${firstPrograms.size} err=${firstError ?: "-"} exact=${exact?.title ?: "AUCUN"} famille=$source",
                )
                // error always comes from the first fetch, even when a family stream supplied the
                // program; groups use the resolved stream's programmes and catchupDays.
                SportsReplayLookup(
                    error = firstError,
                    stream = resolvedStream,
                    program = resolvedProgram,
                    groups = resolvedProgram
                        ?.let { buildReplayDayGroups(resolvedPrograms, resolvedStream.catchupDays) }
                        ?: emptyList(),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // A newer request or ProgramGuideReplayDisposable bumps the counter, so this stale result
        // is dropped without touching any state.
        if (programGuideReplayGeneration.get() != requestGeneration) return@sportsReplayJob
        val replayError = lookup?.error
        val replayProgram = lookup?.program
        // Returns before any playback state changes; the fallback message shows when the first
        // fetch reported no error.
        if (lookup == null || replayProgram == null) {
            uiState.toast = replayError ?: "Replay indisponible pour ce match."
            return@sportsReplayJob
        }
        val replayStream = lookup.stream
        val replayGroups = lookup.groups
        // The playlist is the day group holding the chosen program, or that program alone.
        val sourceList = replayGroups
            .firstOrNull { group ->
                group.items.any { it.replayProgramIdentity() == replayProgram.replayProgramIdentity() }
            }
            ?.items
            .orEmpty()
            .ifEmpty { listOf(replayProgram) }
        // A miss yields -1, coerced to 0, matching the single-item fallback.
        val sourceIndex = sourceList.indexOfFirst {
            it.replayProgramIdentity() == replayProgram.replayProgramIdentity()
        }.coerceAtLeast(0)
        // Playback state points at the resolved stream, which may be a family stream rather than
        // the requested one.
        with(playbackState) {
            replayMinimized = false; replayMiniExplicitlyRequested = false; focusedLiveStreamId = replayStream.id
            tvReplayLoadGeneration++; tvReplayChannel = replayStream; tvReplayLoading = false; tvReplayError = null; tvReplayDayGroups = replayGroups
            tvReplayProgressRefreshTick++
        }
        go(Section.TV)
        setPaneDepth(0)
        // Starts fullscreen with no resume position, after the section and pane switch.
        startReplayPlayback(
            replayStream,
            replayProgram,
            sourceList,
            sourceIndex,
            true,
            null
        )
}
