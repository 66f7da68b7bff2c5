/*
 * Small function objects that the search results panel hands out as focus, play, open and key
 * callbacks. Each captures the values it needs when built and, when invoked, either calls the
 * caller's play or open callback or delegates to shared helpers such as focusResultRow,
 * focusSearchHeader and SearchResultFocusAction. The movement actions only work out a target group
 * and item; focusResultRow then clamps the item to that group's size, records it in
 * resultFocusedIndexByType and requests focus, so all of them share one remembered item per group.
 * resultFocusRequester returns null when either the type or the index has no requester.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.CoroutineScope

/** Le requérant de focus de l'élément [index] du groupe [type], s'il y en a un. */
internal fun resultFocusRequester(resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>, type: String, index: Int): FocusRequester? =
    resultItemFocusRequesters[type]?.get(index)

/** Un résultat qui prend le focus devient l'élément retenu de son groupe ([SearchResultFocusAction]). */
internal class SearchPanelFocusChangedAction(
    private val type: String,
    private val index: Int,
    private val onResultFocusChanged: (String, Int) -> Unit,
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        // Only a gain of focus is recorded; losing focus leaves the stored index alone, so the
        // group keeps pointing at its last focused item.
        if (focused) SearchResultFocusAction(resultFocusedIndexByType, type, index, onResultFocusChanged)()
    }
}

/** OK sur une chaîne ou une radio trouvée : la lance. */
internal class SearchPanelPlayAction(
    private val type: String,
    private val item: StreamEntity,
    private val onPlayLive: (StreamEntity) -> Unit,
    private val onPlayRadio: (StreamEntity) -> Unit,
) : (HomeEntry) -> Unit {
    /**
     * The HomeEntry argument is not used; only the type "RADIO" goes to onPlayRadio, and every
     * other type goes to onPlayLive.
     */
    override fun invoke(entry: HomeEntry) = if (type == "RADIO") onPlayRadio(item) else onPlayLive(item)
}

/** OK sur un film ou une série trouvée : ouvre sa fiche. */
internal class SearchPanelOpenAction(
    private val type: String,
    private val item: StreamEntity,
    private val onOpenVod: (StreamEntity) -> Unit,
    private val onOpenSeries: (StreamEntity) -> Unit,
) : () -> Unit {
    /**
     * Only "SERIES" opens a series sheet; every other type is opened as a film.
     */
    override fun invoke() = if (type == "SERIES") onOpenSeries(item) else onOpenVod(item)
}

/** Retour à l'en-tête de la recherche (bouton vocal). */
internal class SearchPanelVoiceFocusRef(
    private val thisColumn: ColumnScope,
    private val voiceFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // Whether requestFocus succeeded is not returned to the caller.
        focusSearchHeader(thisColumn, voiceFocus)
    }
}

/** Bas : le groupe suivant, au même rang. */
internal class SearchPanelResultFocusAction(
    private val groupIndex: Int,
    private val index: Int,
    private val visibleResultTypes: List<String>,
    private val resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>,
    private val resultRowListStates: Map<String, LazyListState>,
    private val resultsListState: LazyListState,
    private val focusScope: CoroutineScope,
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    private val grouped: Map<String, List<StreamEntity>>,
    private val programResultsByBucket: Map<SearchProgramBucket, List<SearchProgramResultUi>>,
    private val epgNowKey: String,
    private val epgFutureKey: String,
    private val epgReplayKey: String,
) : () -> Unit {
    override fun invoke() {
        // The same rank is passed to the next group and clamped there, so rank 5 moving into a
        // group of 3 lands on item 2; below the last group focusResultRow returns false and focus
        // stays put.
        focusResultRow(
            visibleResultTypes, resultFocusedIndexByType, focusScope, epgReplayKey, epgNowKey, epgFutureKey, grouped,
            programResultsByBucket, resultsListState, resultRowListStates, resultItemFocusRequesters, groupIndex + 1, index
        )
    }
}

/** Droite : l'élément suivant du groupe, puis le premier du groupe suivant. */
internal class SearchPanelNextResultFocusAction(
    private val groupIndex: Int,
    private val index: Int,
    private val visibleResultTypes: List<String>,
    private val resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>,
    private val resultRowListStates: Map<String, LazyListState>,
    private val resultsListState: LazyListState,
    private val focusScope: CoroutineScope,
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    private val grouped: Map<String, List<StreamEntity>>,
    private val programResultsByBucket: Map<SearchProgramBucket, List<SearchProgramResultUi>>,
    private val epgNowKey: String,
    private val epgFutureKey: String,
    private val epgReplayKey: String,
) : () -> Unit {
    override fun invoke() {
        // Index of the group's last item; a type with no list in grouped gives -1, so the move
        // always goes to the next group.
        val last = (grouped[visibleResultTypes.getOrNull(groupIndex)]?.size ?: 0) - 1
        // With 4 items (last = 3), index 1 gives (groupIndex, 2) and index 3 gives (groupIndex +
        // 1, 0).
        val (group, item) = if (index < last) groupIndex to index + 1 else groupIndex + 1 to 0
        focusResultRow(
            visibleResultTypes, resultFocusedIndexByType, focusScope, epgReplayKey, epgNowKey, epgFutureKey, grouped,
            programResultsByBucket, resultsListState, resultRowListStates, resultItemFocusRequesters, group, item
        )
    }
}
