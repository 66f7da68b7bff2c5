/*
 * Moves the browsing panes of the home, TV, radio and other sections in response to navigation
 * input, reading and writing shared Compose state holders and a playback UI state object. The TV
 * entry points pick a live stream to return to. A coroutine then finds that stream's category,
 * selects it, loads its streams when needed, and records focus indexes and a restore token for the
 * list. Radio follows the same path with its own fallback category. stepLeft deepens panes one
 * level at a time and relocks category access when it leaves depth 0.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own: every value is read from or written to the injected holders and the
 * playback state, which it shares with the other controllers.
 */
internal class AppRootPaneNavigationActions(
    private val scope: CoroutineScope,
    private val catalogDao: IptvDao,
    private val playbackState: AppRootPlaybackUiState,
    private val sectionState: MutableState<Section>,
    private val paneDepthState: MutableState<Int>,
    private val playingState: MutableState<PlayingItem?>,
    private val livePreviewState: MutableState<LivePreviewState?>,
    private val streamsState: MutableState<List<XtreamStream>>,
    private val categoriesState: MutableState<List<XtreamCategory>>,
    private val selectedCatIndexState: MutableState<Int>,
    private val liveFavoriteGroupsExpandedState: MutableState<Boolean>,
    private val liveFhdGroupsExpandedState: MutableState<Boolean>,
    private val activeUserProfileIdState: MutableState<String>,
    private val navigationCoreActions: AppRootNavigationCoreActions,
    private val categoryActions: AppRootCategoryParentalController,
    private val liveActions: AppRootLiveActionController,
    private val catalogActions: AppRootLiveRadioCatalogActions,
    private val xtreamBrowserLoader: AppRootXtreamBrowserLoaderActions,
) {
    /**
     * Each getter reads its holder on every access, so later lines see any value written
     * meanwhile, such as categories after a rebuild or streams after a load.
     */
    private val section: Section get() = sectionState.value
    private val paneDepth: Int get() = paneDepthState.value
    private val playing: PlayingItem? get() = playingState.value
    private val livePreview: LivePreviewState? get() = livePreviewState.value
    private val streams: List<XtreamStream> get() = streamsState.value
    private val categories: List<XtreamCategory> get() = categoriesState.value
    private val selectedCatIndex: Int get() = selectedCatIndexState.value
    private val activeUserProfileId: String get() = activeUserProfileIdState.value
    private val threePaneSection: Boolean get() = navigationCoreActions.isThreePane(section)

    /**
     * Picks a live stream id in priority order: a minimized timeshift or replay item, the live
     * preview, a playing item with no content type, the last live stream, then the focused one.
     * For example, a playing REPLAY item that is not minimized, with no preview, falls through to
     * lastLiveStreamId.
     */
    fun activeLiveStreamIdForCategoryReturn(): Int? =
        playing
            ?.takeIf {
                (it.contentType == "TIMESHIFT" && playbackState.timeshiftMinimized) ||
                    (it.contentType == "REPLAY" && playbackState.replayMinimized)
            }
            ?.contentId
            ?: livePreview?.streamId
            ?: playing?.takeIf { it.contentType == null }?.contentId
            ?: playbackState.lastLiveStreamId
            ?: playbackState.focusedLiveStreamId

    fun openTvCategoriesForCurrentLive() {
        // Acts only from the TV section's content pane at depth 0.
        if (section != Section.TV || paneDepth != 0) return
        categoryActions.relockCategoryAccess(ContentType.LIVE)
        val activeStreamId = activeLiveStreamIdForCategoryReturn()
        // Ids of zero or below count as no stream, so only the category pane is opened.
        if (activeStreamId != null && activeStreamId > 0) {
            syncTvPanesToCurrentLive(activeStreamId, openSidebar = true)
        } else {
            paneDepthState.value = 1
        }
    }

    fun focusTvListOnCurrentLive() {
        if (section != Section.TV || paneDepth != 0) return
        val activeStreamId = activeLiveStreamIdForCategoryReturn()
        if (activeStreamId == null || activeStreamId <= 0) return
        val now = System.currentTimeMillis()
        // Any second request within 1.5 s of the previous one also opens the sidebar. For example,
        // requests at 10 000 ms and 11 200 ms differ by 1 200 ms, so the second opens it. The
        // timestamp is refreshed on every call, so quick repeated presses keep opening it.
        val previousRequestWasRecent = now - playbackState.focusTvListSyncRequestAtMs < 1_500L
        playbackState.focusTvListSyncRequestAtMs = now
        syncTvPanesToCurrentLive(activeStreamId, openSidebar = previousRequestWasRecent)
    }

    private fun syncTvPanesToCurrentLive(activeStreamId: Int, openSidebar: Boolean) {
        scope.launch {
            // Looks in the current stream list first, then the cached TV list, then the database
            // on the IO dispatcher, converting the row to a stream.
            val activeStream = (
                streams.firstOrNull { it.id == activeStreamId && it.type == ContentType.LIVE }
                    ?: playbackState.lastTvStreamsCache.firstOrNull {
                        it.id == activeStreamId && it.type == ContentType.LIVE
                    }
                    ?: withContext(Dispatchers.IO) {
                        catalogDao.getStreamById(ContentType.LIVE.name, activeStreamId)
                            ?.let { catalogActions.streamEntityToXtream(ContentType.LIVE, it) }
                    }
            )
            // Prefers the stream's remembered return category, then the active return category,
            // then the stream's own category, then the last live category.
            val targetCategoryId = liveActions.selectedLiveReturnCategoryIdFor(activeStreamId)
                ?: playbackState.activeLiveReturnCategoryId
                ?: activeStream?.categoryId
                ?: playbackState.lastLiveCategoryId
            // -1 means there was no category id or it is not in the current list.
            var targetCategoryIndex = targetCategoryId
                ?.let { categoryId ->
                    categories.indexOfFirst { it.type == ContentType.LIVE && it.id == categoryId }
                }
                ?: -1

            // Group categories (ids <= -1000) only exist once their groups are expanded and the list rebuilt
            if (targetCategoryIndex < 0 && targetCategoryId != null && targetCategoryId <= -1000) {
                liveFavoriteGroupsExpandedState.value = true
                liveFhdGroupsExpandedState.value = true
                catalogActions.rebuildLiveCategories(activeUserProfileId)
                targetCategoryIndex = categories.indexOfFirst {
                    it.type == ContentType.LIVE && it.id == targetCategoryId
                }
            }

            if (targetCategoryIndex >= 0) {
                // Skips a reload only when the target category is already selected and its list
                // already holds the stream.
                val categoryStreamsAlreadyLoaded =
                    selectedCatIndex == targetCategoryIndex &&
                        streams.any { it.id == activeStreamId && it.type == ContentType.LIVE }
                selectedCatIndexState.value = targetCategoryIndex
                if (!categoryStreamsAlreadyLoaded) {
                    xtreamBrowserLoader.loadStreamsFor(ContentType.LIVE, targetCategoryIndex)
                }
            }

            // Searched after any load, so a stream that is still missing leaves the focus index
            // unchanged and opens the sidebar below.
            val targetStreamIndex = streams.indexOfFirst { it.id == activeStreamId && it.type == ContentType.LIVE }
            if (targetStreamIndex >= 0) {
                playbackState.tvLiveFocusIndex = targetStreamIndex
            }
            playbackState.focusedLiveStreamId = activeStreamId
            playbackState.lastLiveStreamId = activeStreamId
            activeStream?.categoryId?.let { playbackState.lastLiveCategoryId = it }
            // Incremented on every sync, so the list sees a change even when the index and ids are
            // the same as before.
            playbackState.tvLiveFocusRestoreToken += 1

            if (openSidebar || targetStreamIndex < 0) {
                categoryActions.relockCategoryAccess(ContentType.LIVE)
                paneDepthState.value = 1
            }
        }
    }

    fun focusRadioListOnNowPlaying(streamId: Int, categoryId: Int?) {
        // Acts only from the radio content pane at depth 0 with a positive stream id.
        if (section != Section.RADIO || paneDepth != 0 || streamId <= 0) return
        scope.launch {
            val categoryStreamsAlreadyLoaded =
                streams.any { it.id == streamId && it.type == ContentType.RADIO }
            // The category is looked up only when the stream is not already in the current list.
            // The caller's categoryId is used before the database.
            if (!categoryStreamsAlreadyLoaded) {
                val targetCategoryId = categoryId
                    ?: withContext(Dispatchers.IO) {
                        catalogDao.getStreamById(ContentType.RADIO.name, streamId)?.categoryId
                    }
                // Falls back to the radio category with id -23 when the stream's category is not listed
                val targetCategoryIndex = targetCategoryId
                    ?.let { targetId ->
                        categories.indexOfFirst { it.type == ContentType.RADIO && it.id == targetId }
                    }
                    ?.takeIf { it >= 0 }
                    ?: categories.indexOfFirst { it.type == ContentType.RADIO && it.id == -23 }
                // When neither the stream's category nor the -23 category is listed, selection and
                // streams stay unchanged.
                if (targetCategoryIndex >= 0) {
                    selectedCatIndexState.value = targetCategoryIndex
                    xtreamBrowserLoader.loadStreamsFor(ContentType.RADIO, targetCategoryIndex)
                }
            }
            val targetStreamIndex = streams.indexOfFirst {
                it.id == streamId && it.type == ContentType.RADIO
            }
            if (targetStreamIndex >= 0) {
                playbackState.radioFocusIndex = targetStreamIndex
            }
            playbackState.hoveredRadioStreamId = streamId
            playbackState.lastRadioStreamId = streamId
            playbackState.radioFocusRestoreToken += 1
            // A stream still not in the list after loading sends the user to the category pane
            // instead.
            if (targetStreamIndex < 0) {
                categoryActions.relockCategoryAccess(ContentType.RADIO)
                paneDepthState.value = 1
            }
        }
    }

    fun stepLeft() {
        // Home toggles: any depth above 0 returns to 0, and depth 0 goes to 1.
        if (section == Section.HOME && paneDepth > 0) {
            paneDepthState.value = 0
            return
        }
        if (section == Section.HOME) {
            paneDepthState.value = 1
            return
        }
        // Three-pane sections step 0→1→2 and stop at 2. Access for the section's content type is
        // relocked only when leaving depth 0.
        if (threePaneSection && paneDepth < 2) {
            if (paneDepth == 0) {
                when (section) {
                    Section.TV -> categoryActions.relockCategoryAccess(ContentType.LIVE)
                    Section.RADIO -> categoryActions.relockCategoryAccess(ContentType.RADIO)
                    Section.VOD -> categoryActions.relockCategoryAccess(ContentType.VOD)
                    Section.SERIES -> categoryActions.relockCategoryAccess(ContentType.SERIES)
                    else -> Unit
                }
            }
            paneDepthState.value = paneDepth + 1
        } else if (!threePaneSection && section != Section.SETTINGS && paneDepth == 0) {
            // Other sections, except settings, only step from 0 to 1.
            paneDepthState.value = 1
        }
    }
}
