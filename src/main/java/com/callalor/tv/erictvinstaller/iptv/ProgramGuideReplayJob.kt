/*
 * Looks up a program-guide entry in its stream's catch-up listing and starts its replay. The
 * fetch, match and day grouping run on the IO dispatcher. Afterwards the shared generation counter
 * is compared with this request's value, so a request superseded by a newer one, or invalidated by
 * ProgramGuideReplayDisposable, changes nothing. With a match it fills the playback state,
 * switches to the TV section and plays fullscreen; without one it shows a toast.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Body of [AppRootOtherSectionRouterHost]'s program guide replay launch. */
internal suspend fun programGuideReplayJob(
    programGuideReplayGeneration: AtomicInteger,
    requestGeneration: Int,
    uiState: AppRootUiState,
    playbackState: AppRootPlaybackUiState,
    stream: XtreamStream,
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
    program: XtreamCatchupProgram,
) {
        // The triple holds the fetch error, the matched program and the day groups; groups are
        // only built when a match exists, else empty.
        val replayLookup: Triple<String?, XtreamCatchupProgram?, List<ReplayDayGroupUi>>? = try {
            withContext(Dispatchers.IO) {
                val (error, programs) = api.getCatchupPrograms(stream.id)
                val matched = programGuideMatchCatchupProgram(program, programs)
                Triple(
                    error,
                    matched,
                    matched?.let {
                        buildReplayDayGroups(programs, stream.catchupDays)
                    } ?: emptyList(),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the job stops instead of reporting a failed lookup.
            throw e
        } catch (e: Throwable) {
            // Any other failure becomes null, which ends in the generic toast below.
            null
        }
        // Drop the result if a newer replay request superseded this one.
        if (programGuideReplayGeneration.get() != requestGeneration) return@programGuideReplayJob
        val replayError = replayLookup?.first
        val replayProgram = replayLookup?.second
        if (replayProgram == null) {
            uiState.toast = replayError ?: "Replay indisponible pour ce programme."
        } else {
            val replayGroups = replayLookup?.third.orEmpty()
            // Playback stays within the day group that contains the matched program; if no group
            // holds it, the playlist is that program alone.
            val replayOpenList = replayGroups
                .firstOrNull { group ->
                    group.items.any { it.replayProgramIdentity() == replayProgram.replayProgramIdentity() }
                }
                ?.items
                .orEmpty()
                .ifEmpty { listOf(replayProgram) }
            // A miss gives -1, coerced to 0, which is also the index in the one-item fallback
            // list.
            val replayStartIndex = replayOpenList.indexOfFirst {
                it.replayProgramIdentity() == replayProgram.replayProgramIdentity()
            }.coerceAtLeast(0)
            with(playbackState) {
                replayMinimized = false; replayMiniExplicitlyRequested = false; focusedLiveStreamId = stream.id
                tvReplayLoadGeneration++; tvReplayChannel = stream; tvReplayLoading = false; tvReplayError = null; tvReplayDayGroups = replayGroups
                tvReplayProgressRefreshTick++
            }
            // The section switch and pane reset come before playback starts fullscreen with no
            // resume position.
            go(Section.TV)
            setPaneDepth(0)
            startReplayPlayback(
                stream,
                replayProgram,
                replayOpenList,
                replayStartIndex,
                true,
                null
            )
        }
}
