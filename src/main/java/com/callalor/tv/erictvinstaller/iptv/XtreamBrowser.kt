/*
 * Builds a TV browsing screen: a category column on the left and, on the right, a header row, the
 * channel list and a mini-guide for the hovered channel. Its remembered states are created once at
 * the top and passed to the key handlers, the row renderer and the launched effects, so all of
 * them read and write the same focus, hold-scroll, long-press and number-entry state. Key events
 * reach the digit handler on the outer Box first, then the list's preview handler, and last the
 * list's onKeyEvent handler. A number confirmed in the jump pad is checked against the channel
 * count and then handed to commitChannelNumber, which focuses the row, scrolls to it, hovers it
 * and plays it.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Commits a channel number typed on the remote or the pad: numbers are 1-based positions in the
 * list; the row is scrolled to, focused and hovered, then played. Out-of-range numbers do nothing.
 */
internal fun commitChannelNumber(
    streams: List<XtreamStream>,
    onPlay: (XtreamStream) -> Unit,
    scope: CoroutineScope,
    focusedItemIndexState: MutableState<Int>,
    latestOnHoverState: State<(XtreamStream) -> Unit>,
    streamListState: LazyListState,
    streamFocusRequester: FocusRequester,
    enteredNumber: String,
) {
    // The entered text is 1-based, so "12" gives index 11. Text that is not a number returns
    // before any state changes, and "0" gives -1, which getOrNull turns into null on the next
    // line.
    val index = (enteredNumber.toIntOrNull() ?: return) - 1
    // An index past the end, such as "51" in a 50-channel list, also returns here, so nothing is
    // focused or played.
    val stream = streams.getOrNull(index) ?: return
    // The focused index is set at once, but the scroll below runs in a coroutine, so the hover and
    // play callbacks run before the list has moved.
    focusedItemIndexState.value = index
    // runCatching drops any failure of the scroll, so it never reaches the shared scope.
    scope.launch { runCatching { streamListState.scrollToItem(index) } }
    // The callback is read through State, so the onHover most recently passed to the composable is
    // the one that runs.
    latestOnHoverState.value(stream)
    onPlay(stream)
}

/**
 * Navigateur Xtream de la TV : la barre latérale des catégories (spéciales, groupes, catégories du
 * compte), la liste des chaînes de la catégorie choisie avec leur programme en cours, le mini-guide
 * de la chaîne survolée, les numéros tapés sur la télécommande et le pavé de saut de chaîne.
 */
@Composable
internal fun XtreamBrowser(
    title: String,
    categories: List<XtreamCategory>,
    selectedCatIndex: Int,
    streams: List<XtreamStream>,
    selectedStreamId: Int?,
    initialStreamIndex: Int,
    epgCache: EpgNowNextCache,
    epgStore: XmlTvEpgStore,
    epgRefreshToken: Long,
    epgVersion: Int,
    favoriteIds: Set<Int>,
    groupIconsById: Map<Int, List<String>>,
    hoveredTitle: String?,
    hoveredPrograms: List<EpgProgram>,
    numberedItemLabel: String,
    menuTakesFocus: Boolean,
    onCategorySelected: (Int) -> Unit,
    onHover: (XtreamStream) -> Unit,
    onPlay: (XtreamStream) -> Unit,
    onStreamLongPress: (XtreamStream) -> Unit,
    onCategoryLongPress: ((XtreamCategory) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val streamListState = rememberLazyListState()
    val catListState = rememberLazyListState()
    val streamFocusRequester = remember { FocusRequester() }
    val categoryFocusRequester = remember { FocusRequester() }
    // There is one requester per stream. They are rebuilt only when the count changes, so a new
    // list of the same size reuses the same requesters.
    val itemFocusRequesters = remember(streams.size) { Array(streams.size) { FocusRequester() } }
    // -1 means that no row has been focused yet.
    val focusedItemIndex = remember { mutableStateOf(-1) }
    val latestOnHover = rememberUpdatedState(onHover)
    // This is the same State object, typed with a nullable value for the row content's parameter.
    val latestOnHoverNullable: State<((XtreamStream) -> Unit)?> = latestOnHover
    // The deferred hover job is shared by the row content, the focus sync after a hold and the
    // stream key handler.
    val deferredHoverJob = remember { mutableStateOf<Job?>(null) }
    val lastKeyDownMs = remember { mutableStateOf(0L) }
    val epgInlineVersion = remember { mutableStateOf(0) }
    // epgVersion is copied on every recomposition into the state that both the row content and the
    // refresh loop receive.
    epgInlineVersion.value = epgVersion
    val rowAnimations = remember { mutableStateOf(true) }
    val padVisible = remember { mutableStateOf(false) }
    val padValue = remember { mutableStateOf("") }
    val padError = remember { mutableStateOf<String?>(null) }
    val lastDigitAt = remember { mutableStateOf(0L) }
    // The typed number and its error are shown in the header, next to the category name.
    val numberBuffer = remember { mutableStateOf("") }
    val numberError = remember { mutableStateOf<String?>(null) }
    val numberErrorJob = remember { mutableStateOf<Job?>(null) }
    val numberCommitJob = remember { mutableStateOf<Job?>(null) }
    // Row-level state of the sidebar's long OK (CategoryKeyHandler).
    val catLongPressJob = remember { mutableStateOf<Job?>(null) }
    val catOkDownAt = remember { mutableStateOf<Long?>(null) }
    val catLongPressTriggered = remember { mutableStateOf(false) }
    val catSuppressClick = remember { mutableStateOf(false) }
    // Hold-to-scroll of the channel list (StreamKeyHandler, single scroll motor: the list keeps the
    // focus, Up/Down move the focused row, held they run the hold loop, then focusSyncAfterHold).
    val holdScrollJob = remember { mutableStateOf<Job?>(null) }
    val holdDirection = remember { mutableStateOf(0) }
    val holdLoopRunning = remember { mutableStateOf(false) }
    val pendingFocusSyncAfterHold = remember { mutableStateOf(false) }
    val pendingHoldHoverStreamRef = remember { AtomicReference<XtreamStream?>(null) }
    val lastImmediateMoveAtMs = remember { mutableStateOf(0L) }
    val lastPhysicalKeyUpAtMs = remember { mutableStateOf(0L) }
    val holdCandidateDirection = remember { mutableStateOf(0) }
    val holdCandidateFirstDownMs = remember { mutableStateOf(0L) }
    val holdCandidateDownCount = remember { mutableStateOf(0) }
    val holdSawNativeRepeat = remember { mutableStateOf(false) }
    val streamOkDownAt = remember { mutableStateOf<Long?>(null) }
    val streamLongPressTriggered = remember { mutableStateOf(false) }
    val streamSuppressClickAfterLongPress = remember { mutableStateOf(false) }
    val streamLongPressJob = remember { mutableStateOf<Job?>(null) }
    // Hold scrolling starts with the HIGH tier profile. The stream key handler receives this state
    // together with the preferences below.
    val perfProfile = remember { mutableStateOf(holdScrollProfileFor(PerfTier.HIGH)) }
    // The preferences are fetched on each recomposition and passed only to the stream key handler.
    val perfPrefs = LocalContext.current.getSharedPreferences("iptv_prefs", android.content.Context.MODE_PRIVATE)
    val channelJumpButtonRequester = remember { FocusRequester() }
    val searchButtonRequester = remember { FocusRequester() }
    // This is false when selectedStreamId is null or names a channel outside this category.
    val selectedExists = streams.any { it.id == selectedStreamId }
    // The row models are rebuilt only when the streams, the favourites or the group icons change.
    // The subtitle is empty, the progress is 0 and the hidden, parental and marker flags are false
    // for every row.
    val rows = remember(streams, favoriteIds, groupIconsById) {
        streams.mapIndexed { i, s ->
            XtreamRowUiModel(
                stream = s, displayTitle = s.name, subtitle = "", epgProgress = 0f,
                isFavorite = s.id in favoriteIds, isHidden = false, isParentalProtected = false,
                favoriteGroupIcons = groupIconsById[s.id].orEmpty(), isDecoratedTvGroupMarker = false,
            )
        }
    }
    val rowContent = XtreamRowItemContent(
        rows, true, epgCache, System.currentTimeMillis(), false, selectedStreamId, selectedExists,
        streamFocusRequester, itemFocusRequesters, false, rowAnimations, title, streams, streamListState,
        latestOnHoverNullable, scope, {}, onStreamLongPress, onPlay, focusedItemIndex, epgInlineVersion,
        deferredHoverJob, lastKeyDownMs,
    )
    val digitKeys = ChannelDigitKeyHandler(
        true, false, streams, scope, numberedItemLabel, padVisible, padValue, padError, lastDigitAt,
        numberBuffer, numberError, numberErrorJob, numberCommitJob, onPlay, focusedItemIndex, latestOnHover,
        streamListState, streamFocusRequester,
    )
    val streamColumnKeys = StreamListCategoryKeyHandler(false, null, categoryFocusRequester)
    // InitialListFocus: once the category's channels are there, the list takes the focus on its row.
    LaunchedEffect(streams, initialStreamIndex) {
        restoreXtreamBrowserFocus(
            streams, initialStreamIndex, false, menuTakesFocus, pendingHoldHoverStreamRef, lastKeyDownMs, focusedItemIndex,
            padVisible, true, streamFocusRequester, itemFocusRequesters, holdScrollJob, streamLongPressJob,
            streamOkDownAt, streamLongPressTriggered, streamSuppressClickAfterLongPress, holdDirection, holdLoopRunning,
            pendingFocusSyncAfterHold, lastImmediateMoveAtMs, lastPhysicalKeyUpAtMs, holdCandidateDirection, holdCandidateFirstDownMs,
            holdCandidateDownCount, holdSawNativeRepeat,
        )
        // The effect scrolls only to a valid index, so -1 or an index at or beyond the size skips
        // the scroll. Because the effect is keyed on both values, it runs again when the
        // category's list or the start index changes.
        if (initialStreamIndex in streams.indices) runCatching { streamListState.scrollToItem(initialStreamIndex) }
    }
    // Programme of the visible rows from the XMLTV guide, then every 5 s; paused while a held key
    // scrolls the list. Each start (entry, guide just loaded: epgRefreshToken, end of a hold)
    // refreshes at once.
    val epgTickerResumePending = remember { BooleanArray(1) }
    // The loop reads the latest streams through this State without being restarted when the list
    // changes.
    val currentStreams = rememberUpdatedState(streams)
    // A change to holdLoopRunning or to the token cancels the running loop and starts a new one,
    // so a hold stops the ticker and the end of a hold starts it again.
    LaunchedEffect(holdLoopRunning.value, epgRefreshToken) {
        // The flag is set before each start and passed to the loop together with the current hold
        // state.
        epgTickerResumePending[0] = true
        epgRefreshLoop(holdLoopRunning.value, epgTickerResumePending, streamListState, epgCache, epgStore, currentStreams, epgInlineVersion)
    }
    // After a hold the focused row is brought back into view and hovered.
    LaunchedEffect(focusedItemIndex.value, holdLoopRunning.value, pendingFocusSyncAfterHold.value) {
        focusSyncAfterHold(
            false, true, streamListState, title, streams, selectedStreamId, pendingHoldHoverStreamRef, focusedItemIndex, holdLoopRunning,
            pendingFocusSyncAfterHold, streamFocusRequester, itemFocusRequesters, scope, latestOnHover, deferredHoverJob, lastKeyDownMs,
        )
    }
    // The preview handler on the outer Box sees digit keys before any focused child does, whether
    // the sidebar, the list or the 123 button has focus.
    Box(modifier = Modifier.fillMaxSize().onPreviewKeyEvent { digitKeys(it) }) {
        // The handler is built inside the Box so that it can receive this BoxScope.
        val streamKeys = StreamKeyHandler(
            false, this, null, streams, true, initialStreamIndex, onStreamLongPress, scope, onPlay, null, title, streamListState,
            selectedStreamId, true, lastKeyDownMs, categoryFocusRequester, focusedItemIndex, streamOkDownAt, streamLongPressTriggered,
            streamSuppressClickAfterLongPress, streamLongPressJob, lastPhysicalKeyUpAtMs, holdLoopRunning, channelJumpButtonRequester,
            searchButtonRequester, holdDirection, holdScrollJob, holdCandidateDirection, holdCandidateFirstDownMs, holdCandidateDownCount,
            holdSawNativeRepeat, lastImmediateMoveAtMs, pendingFocusSyncAfterHold, pendingHoldHoverStreamRef, deferredHoverJob,
            latestOnHover, streamFocusRequester, itemFocusRequesters, perfProfile, perfPrefs,
        )
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LazyColumn(state = catListState, modifier = Modifier.width(260.dp).fillMaxHeight()) {
                itemsIndexed(categories) { index, category ->
                    val keys = CategoryKeyHandler(
                        index, null, streamFocusRequester, { onCategorySelected(it) }, streamFocusRequester, null, onCategoryLongPress, scope,
                        catLongPressJob, catOkDownAt, catLongPressTriggered, catSuppressClick, category,
                    )
                    // Only the selected category row carries categoryFocusRequester, so requesting
                    // it lands on the current category. When selectedCatIndex is out of range, no
                    // row carries it.
                    FocusListItem(
                        text = category.name,
                        selected = index == selectedCatIndex,
                        modifier = (if (index == selectedCatIndex) Modifier.focusRequester(categoryFocusRequester) else Modifier)
                            .onPreviewKeyEvent { keys(it) },
                        onClick = { onCategorySelected(index) },
                    )
                }
            }
            Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // getOrNull gives an empty title when selectedCatIndex does not match any
                    // category.
                    Text(categories.getOrNull(selectedCatIndex)?.name.orEmpty(), color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
                    (numberError.value ?: numberBuffer.value.takeIf { it.isNotEmpty() }?.let { "$numberedItemLabel $it" })?.let {
                        // An error takes precedence over the buffer. A buffer of "12" shows the
                        // label followed by 12, and nothing is shown when both are empty.
                        Text(it, color = Color(0xFFFFC940), fontSize = 16.sp)
                    }
                    // Opening the pad clears the previous value and error, so an old entry never
                    // reappears.
                    FocusListItem(text = "123", selected = false, modifier = Modifier.width(84.dp).focusRequester(channelJumpButtonRequester), onClick = {
                        padValue.value = ""
                        padError.value = null
                        padVisible.value = true
                    })
                }
                // The preview handler gets keys before the rows do. The onKeyEvent handler gets
                // only the keys that nothing below or before it has consumed.
                LazyColumn(state = streamListState, modifier = Modifier.weight(1f).fillMaxWidth().onPreviewKeyEvent { streamKeys(it) }.onKeyEvent { streamColumnKeys(it) }) {
                    // Each item passes its LazyItemScope and index to the shared row content,
                    // which reads rows[index].
                    items(rows.size) { index -> rowContent(this, index) }
                }
                // The panel is shown only when there is a hovered title or at least one programme.
                if (hoveredTitle != null || hoveredPrograms.isNotEmpty()) {
                    HoveredEpgPanel(hoveredTitle, hoveredPrograms)
                }
            }
        }
        if (padVisible.value) {
            ChannelJumpPad(numberedItemLabel, padValue, padError, onDismiss = { padVisible.value = false }) { value ->
                val n = value.toIntOrNull()
                // The number must lie between 1 and the channel count. With 50 channels, "51", "0"
                // or "" leaves the pad open with an error, and an empty value is shown as "?".
                if (n == null || n !in 1..streams.size) {
                    padError.value = "$numberedItemLabel ${value.ifEmpty { "?" }} inexistante"
                } else {
                    // The pad closes before the commit, and commitChannelNumber checks the range
                    // again on its own.
                    padVisible.value = false
                    commitChannelNumber(streams, onPlay, scope, focusedItemIndex, latestOnHover, streamListState, streamFocusRequester, value)
                }
            }
        }
    }
}

/** Mini-guide de la chaîne survolée : ses prochaines émissions (guide court du portail). */
@Composable
private fun HoveredEpgPanel(title: String?, programs: List<EpgProgram>) {
    // The formatter is kept across recompositions. It gives 24-hour times in the device's default
    // time zone.
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.FRANCE) }
    Column(
        modifier = Modifier.fillMaxWidth().background(Color(0xCC0B1220), RoundedCornerShape(10.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        title?.let { Text(it, color = Color.White, fontSize = 15.sp) }
        // At most three programmes are listed, each on a single line, such as "20:00 – 21:30
        // title".
        programs.take(3).forEach { p ->
            Text("${fmt.format(Date(p.startMs))} – ${fmt.format(Date(p.endMs))}  ${p.title}", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, maxLines = 1)
        }
    }
}
