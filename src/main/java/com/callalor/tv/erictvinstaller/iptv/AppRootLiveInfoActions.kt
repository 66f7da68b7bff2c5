/*
 * Serves live-TV guide data and adult-content gating to the UI by reading and writing state
 * holders that the caller owns, so each change lands where Compose observes it. A guide is first
 * read from the local XMLTV store. When that guide is empty or lacks any summary, the Xtream
 * repository is asked as well and its summaries are merged in by start time.
 * applyLiveEpgToCurrentUi then pushes the result into the hover cache, the hovered guide, the live
 * preview and the playing item. Only one delayed fallback load is tracked, so a newer request can
 * cancel it. Actions on adult-locked streams wait behind a PIN request.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import android.util.Log

import androidx.compose.runtime.MutableState

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every MutableState is only read or assigned through the wrappers below, so this class never owns
 * UI state itself.
 */
internal class AppRootLiveInfoActions(
    private val prefs: SharedPreferences,
    private val uiState: AppRootUiState,
    private val playbackState: AppRootPlaybackUiState,
    private val scope: CoroutineScope,
    private val catalogDao: IptvDao,
    private val xtreamRepo: XtreamRepository,
    private val xmlEpgStore: XmlTvEpgStore,
    private val hoveredEpgCache: HoveredEpgCache,
    private val activeUserProfileIdState: MutableState<String>,
    private val categoriesState: MutableState<List<XtreamCategory>>,
    private val streamsState: MutableState<List<XtreamStream>>,
    private val livePreviewState: MutableState<LivePreviewState?>,
    private val playingState: MutableState<PlayingItem?>,
    private val hoveredEpgTitleState: MutableState<String?>,
    private val hoveredEpgState: MutableState<List<EpgProgram>>,
    private val categoryActions: AppRootCategoryParentalController
) {
    internal var livePreview: LivePreviewState?
        get() = livePreviewState.value
        /**
         * Only this class replaces the preview, such as when a fetched guide is copied into it.
         */
        private set(value) {
            livePreviewState.value = value
        }
    private var playing: PlayingItem?
        get() = playingState.value
        set(value) {
            playingState.value = value
        }
    private var hoveredEpgTitle: String?
        get() = hoveredEpgTitleState.value
        set(value) {
            hoveredEpgTitleState.value = value
        }
    private var hoveredEpg: List<EpgProgram>?
        get() = hoveredEpgState.value
        set(value) {
            // Assigning null stores an empty list, so observers of hoveredEpgState never see null.
            hoveredEpgState.value = value.orEmpty()
        }
    private val activeUserProfileId: String
        get() = activeUserProfileIdState.value

    private val categories: List<XtreamCategory>
        get() = categoriesState.value

    private val streams: List<XtreamStream>
        get() = streamsState.value

    /**
     * These three fields describe the one pending delayed fallback load, and
     * newEpgFallbackCancelsPending compares a new request against them. They are only set for jobs
     * with a dwell delay and are reset together when that job is cancelled.
     */
    private var liveEpgFallbackJob: Job? = null
    private var liveEpgFallbackStreamId: Int? = null
    private var liveEpgFallbackLimit = 0

    fun liveCategoryNameFor(categoryId: Int?): String? {
        if (categoryId == null) return null
        // Looks in the loaded categories first, then in the last cached TV categories, and returns
        // null for a null id or when neither list has a match.
        return categories.firstOrNull { it.type == ContentType.LIVE && it.id == categoryId }?.name
            ?: playbackState.lastTvCategoriesCache.firstOrNull { it.type == ContentType.LIVE && it.id == categoryId }?.name
    }

    fun isUnlockedAdultLiveCategory(stream: XtreamStream, categoryNameOverride: String? = null): Boolean {
        val cid = stream.categoryId ?: return false
        val categoryName = categoryNameOverride ?: liveCategoryNameFor(cid)
        // True only when the category name looks adult and that live category was unlocked. A
        // stream without a category is never counted as unlocked.
        return looksAdultLabel(categoryName) && categoryActions.isCategoryUnlocked(ContentType.LIVE, cid)
    }

    fun expectedIptvParentalPinHash(): String? = categoryActions.expectedIptvParentalPinHash()

    fun unlockedLiveCategoryTargetIds(category: XtreamCategory): Set<String> =
        categoryActions.unlockedCategoryTargetIds(ContentType.LIVE)

    fun isLiveStreamProtectedByParental(stream: XtreamStream, ignoredGroupIds: Set<String> = emptySet()): Boolean =
        ParentalContentFilter.isTvStreamProtected(
            prefs = prefs,
            profileId = activeUserProfileId,
            streamId = stream.id,
            categoryId = stream.categoryId,
            ignoredGroupIds = ignoredGroupIds
        )

    fun isLiveStreamDirectlyProtected(stream: XtreamStream): Boolean =
        ParentalContentFilter.isTvStreamDirectlyProtected(prefs, activeUserProfileId, stream.id)

    suspend fun liveCategoryNameFromCatalog(categoryId: Int?): String? {
        // A blank in-memory name is skipped, so the database lookup on the IO dispatcher also runs
        // for it.
        liveCategoryNameFor(categoryId)?.takeIf { it.isNotBlank() }?.let { return it }
        val cid = categoryId ?: return null
        return withContext(Dispatchers.IO) {
            catalogDao.getCategories("LIVE").firstOrNull { it.id == cid }?.name
        }
    }

    fun isAdultDefaultOptedOut(target: ParentalTarget): Boolean {
        // Both a null key and a missing preference count as not opted out.
        return categoryActions.adultDefaultOptOutKey(target)?.let { prefs.getBoolean(it, false) } ?: false
    }

    /**
     * Checks run in a set order. Non-live streams and ids of zero or less are never locked. An
     * adult-looking category locks the stream unless that category was unlocked or its group opted
     * out, and then the stream name is not checked. Otherwise an adult-looking stream name locks
     * it unless that stream opted out.
     */
    fun isAdultLiveLockedByDefault(stream: XtreamStream, categoryNameOverride: String? = null): Boolean {
        if (stream.type != ContentType.LIVE) return false
        if (stream.id <= 0) return false
        val categoryName = categoryNameOverride ?: liveCategoryNameFor(stream.categoryId)
        if (stream.categoryId != null && looksAdultLabel(categoryName)) {
            // The target label falls back to the stream name when no category name is known.
            val target = ParentalTarget(ParentalDomain.TV_GROUP, stream.categoryId.toString(), categoryName ?: stream.name)
            if (isUnlockedAdultLiveCategory(stream, categoryName)) return false
            return !isAdultDefaultOptedOut(target)
        }
        if (looksAdultLabel(stream.name) && !isAdultDefaultOptedOut(
                ParentalTarget(ParentalDomain.TV_STREAM, stream.id.toString(), stream.name)
            )
        ) {
            return true
        }
        return false
    }

    fun liveStreamForPreview(preview: LivePreviewState): XtreamStream? =
        streams.firstOrNull { it.type == ContentType.LIVE && it.id == preview.streamId }
            ?: playbackState.lastTvStreamsCache.firstOrNull { it.type == ContentType.LIVE && it.id == preview.streamId }

    fun readXmlLiveEpg(stream: XtreamStream, limit: Int): List<EpgProgram> =
        xmlEpgStore.getProgramsForChannel(
            channelId = stream.epgChannelId,
            fallbackTitle = stream.name,
            limit = limit
        )

    suspend fun loadLiveEpgWithXtreamFallback(stream: XtreamStream, limit: Int, reason: String): List<EpgProgram> {
        val xmlPrograms = withContext(Dispatchers.IO) { readXmlLiveEpg(stream, limit) }
        if (!shouldEnrichEpgDescriptions(xmlPrograms)) return xmlPrograms
        // Xtream is asked for at least 40 entries. For limit 10 it fetches 40, and the merged list
        // is then cut back to 10.
        val fallbackLimit = max(limit, 40)
        val (fallbackError, fallbackPrograms) = xtreamRepo.fetchEpgForStream(stream.id, fallbackLimit)
        // On an error or an empty Xtream reply, the XMLTV list is returned unchanged even when it
        // is empty.
        return if (fallbackError == null && fallbackPrograms.isNotEmpty()) {
            mergeEpgDescriptions(xmlPrograms, fallbackPrograms).take(limit)
        } else {
            xmlPrograms
        }
    }

    fun applyLiveEpgToCurrentUi(stream: XtreamStream, programs: List<EpgProgram>) {
        // An empty result is ignored, so a guide that is already cached or shown is never wiped.
        if (programs.isEmpty()) return
        hoveredEpgCache.put(stream.id, programs)
        if (playbackState.focusedLiveStreamId == stream.id) {
            hoveredEpgTitle = stream.name
            hoveredEpg = programs
        } else if (livePreview?.streamId == stream.id) {
            hoveredEpgTitle = stream.name
            hoveredEpg = programs
        }
        livePreview?.takeIf { it.streamId == stream.id }?.let {
            livePreview = it.copy(epg = programs)
        }
        // The playing item is only updated when its content id matches and its type is unset or
        // LIVE.
        if (playing?.contentId == stream.id && (playing?.contentType == null || playing?.contentType == "LIVE")) {
            val previousEpg = playing?.epg
            // True only when the playing item already held a non-null empty guide. The token is
            // then incremented so anything keyed on it sees a change once programs arrive.
            val wasEmpty = playing?.epg != null && previousEpg.isNullOrEmpty()
            playing = playing?.copy(epg = programs)
            if (wasEmpty) {
                playbackState.liveMiniEpgRequestToken++
            }
        }
    }

    fun refreshLiveEpgWithXtreamFallbackAsync(stream: XtreamStream, limit: Int, reason: String) {
        // The dwell delay depends on the reason. A dwell of zero means the job loads at once.
        val dwellMs = LiveZapDelayPolicy.epgFallbackDwellMs(reason)
        val pendingJob = liveEpgFallbackJob?.takeIf { it.isActive }
        if (pendingJob != null &&
            LiveZapDelayPolicy.newEpgFallbackCancelsPending(
                newDwellMs = dwellMs,
                newStreamId = stream.id,
                newLimit = limit,
                pendingStreamId = liveEpgFallbackStreamId,
                pendingLimit = liveEpgFallbackLimit
            )
        ) {
            // A pending job that is not cancelled keeps running next to the new one.
            pendingJob.cancel()
            if (dwellMs == 0L) {
                Log.i(
                    "EricTV.Epg",
                    "EPG_SECOURS attente_annulee limite=$liveEpgFallbackLimit remplacee_par=$limit motif=$reason"
                )
            }
            liveEpgFallbackJob = null
            liveEpgFallbackStreamId = null
            liveEpgFallbackLimit = 0
        }
        val job = scope.launch {
            if (dwellMs > 0L) {
                delay(dwellMs)
                // After waiting, skip the load if the preview moved to another stream.
                if (livePreview?.streamId != stream.id) return@launch
            }
            val programs = loadLiveEpgWithXtreamFallback(stream, limit, reason)
            if (programs.isNotEmpty()) {
                applyLiveEpgToCurrentUi(stream, programs)
            }
        }
        // Immediate jobs are not recorded, so a later request can never cancel them.
        if (dwellMs > 0L) {
            liveEpgFallbackJob = job
            liveEpgFallbackStreamId = stream.id
            liveEpgFallbackLimit = limit
        }
    }

    fun refreshLiveFullscreenEpgFromStore(reason: String, preloaded: PreloadedLiveEpg? = null) {
        // Does nothing without a preview or without a stream that can be found for it.
        val preview = livePreview ?: return
        val stream = liveStreamForPreview(preview) ?: return
        // Preloaded programs are only used when they belong to the same stream. Otherwise up to
        // 240 entries are read from the store.
        val xmlPrograms = preloaded?.takeIf { it.streamId == stream.id }?.programs
            ?: readXmlLiveEpg(stream, 240)
        if (xmlPrograms.isNotEmpty()) {
            applyLiveEpgToCurrentUi(stream, xmlPrograms)
            if (shouldEnrichEpgDescriptions(xmlPrograms)) {
                refreshLiveEpgWithXtreamFallbackAsync(stream, 240, reason)
            }
        } else {
            // The "_empty" suffix passes a different reason to the dwell policy when the store had
            // nothing.
            refreshLiveEpgWithXtreamFallbackAsync(stream, 240, "${reason}_empty")
        }
    }

    fun runWithAdultLiveUnlockIfNeeded(
        stream: XtreamStream,
        categoryNameOverride: String? = null,
        action: () -> Unit
    ) {
        if (isAdultLiveLockedByDefault(stream, categoryNameOverride)) {
            // The action is deferred as the PIN callback, so it only runs after a successful
            // unlock.
            uiState.appPinUnlockRequest = PinUnlockRequest(
                expectedHash = categoryActions.expectedIptvParentalPinHash().orEmpty(),
                onUnlocked = action
            )
        } else {
            action()
        }
    }
}

/** Un guide vide ou dont un programme n'a pas de résumé gagne à être complété par Xtream. */
private fun shouldEnrichEpgDescriptions(programs: List<EpgProgram>): Boolean =
    programs.isEmpty() || programs.any { it.description.isNullOrBlank() }

/**
 * Complète les résumés manquants du guide XMLTV par ceux d'Xtream au même horaire ; sans guide
 * XMLTV, celui d'Xtream est pris tel quel.
 */
private fun mergeEpgDescriptions(xmlPrograms: List<EpgProgram>, xtreamPrograms: List<EpgProgram>): List<EpgProgram> {
    if (xmlPrograms.isEmpty()) return xtreamPrograms
    // Only Xtream programs that have a summary are indexed by start time. If two share a start,
    // associateBy keeps the last one.
    val describedByStart = xtreamPrograms.filterNot { it.description.isNullOrBlank() }.associateBy { it.startMs }
    // The result keeps the XMLTV order and count. For example, an XMLTV entry starting at 1000
    // with no summary takes the summary of the Xtream entry starting at 1000, while an entry with
    // no Xtream match at its start stays as it is.
    return xmlPrograms.map { program ->
        if (!program.description.isNullOrBlank()) program
        else describedByStart[program.startMs]?.let { program.copy(description = it.description) } ?: program
    }
}
