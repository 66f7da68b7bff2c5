/*
 * Routes keys for the search input button. Right always moves focus to the AI mode button. Down
 * leaves the header when the shared guard allows it. Enter or Center triggers
 * onSearchInputButtonActivated on release, passing the view, context, keyboard controller, field
 * focus and the showVoiceModeChoice state it may change. Direction moves happen on KeyDown, the
 * other actions on KeyUp, and each matched key consumes both halves.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.CoroutineScope

internal class SearchFieldKeyHandler(
    private val rowScope: RowScope,
    private val localQuery: MutableState<String>,
    private val aiModeFocus: FocusRequester,
    private val query: String,
    private val searchHistory: List<String>,
    private val aiModeActive: Boolean,
    private val visibleResultTypes: List<String>,
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    private val focusScope: CoroutineScope,
    private val historyListState: LazyListState,
    private val firstHistoryFocus: FocusRequester,
    private val epgReplayKey: String,
    private val epgNowKey: String,
    private val epgFutureKey: String,
    private val grouped: Map<String, List<StreamEntity>>,
    private val programResultsByBucket: Map<SearchProgramBucket, List<SearchProgramResultUi>>,
    private val resultsListState: LazyListState,
    private val resultRowListStates: Map<String, LazyListState>,
    private val resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>,
    private val columnScope: ColumnScope,
    private val view: View,
    private val searchFieldFocus: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context,
    private val showVoiceModeChoice: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    /**
     * Both Right branches request aiModeFocus, so Right moves to the AI mode button whether or not
     * text is present. In either case the key is consumed.
     */
    override fun invoke(event: KeyEvent): Boolean = if (event.key == Key.DirectionRight && localQuery.value.isNotBlank()) {
        if (event.type == KeyEventType.KeyDown) {
            runCatching { aiModeFocus.requestFocus() }
        }
        true
    } else if (event.key == Key.DirectionRight) {
        // Droite: AI Mode, quelle que soit la valeur affichée.
        if (event.type == KeyEventType.KeyDown) {
            runCatching { aiModeFocus.requestFocus() }
        }
        true
    } else if (event.key == Key.DirectionDown && canFocusDownFromSearchHeader(query, searchHistory, aiModeActive, visibleResultTypes)) {
        // The guard uses the captured query rather than the live localQuery, so Down reflects the
        // value this handler was built with.
        if (event.type == KeyEventType.KeyUp) {
            focusDownFromSearchHeader(query, searchHistory, aiModeActive, resultFocusedIndexByType, visibleResultTypes, focusScope, historyListState, firstHistoryFocus, epgReplayKey, epgNowKey, epgFutureKey, grouped, programResultsByBucket, resultsListState, resultRowListStates, resultItemFocusRequesters)
        }
        true
    } else if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) {
        // Only KeyDown is matched by type; KeyUp and any other event type fall to the else branch
        // and trigger activation.
        if (event.type == KeyEventType.KeyDown) {
            // KeyDown consommé; l'action part au KeyUp.
            true
        } else {
            onSearchInputButtonActivated(columnScope, view, searchFieldFocus, keyboardController, context, showVoiceModeChoice)
            true
        }
    } else {
        // Left, Up and any other key not matched above return false, letting the field and focus
        // system handle them.
        false
    }
}
