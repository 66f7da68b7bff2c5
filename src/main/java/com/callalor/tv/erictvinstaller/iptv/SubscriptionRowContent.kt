/*
 * Draws one lazy-list row per playlist. Each row has a showcase card carrying the playlist's
 * display label, an optional single-line detail text and, for eligible playlists, a travel-mode
 * toggle row. The constructor holds the shared list, labels, focus and coroutine state.
 * Content(index) reads them on every composition of a row. Each toggle row stores its
 * FocusRequester in the shared travelRowFocus map under the playlist id and removes it on
 * disposal. Toggle clicks go to a remembered TravelModeToggleAction that receives
 * accountVerifyingState.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

    /** Renders one subscription row (card, optional detail line and travel-mode toggle). */
    internal class SubscriptionRowContent(
        private val items: List<XtreamPlaylist>,
        private val subscriptionLabels: Map<String, SubscriptionDisplayLabel>,
        private val badgeLoadedId: String,
        private val first: FocusRequester,
        private val scope: CoroutineScope,
        private val listState: LazyListState,
        private val travelModeEligible: (XtreamPlaylist) -> Boolean,
        private val travelRowFocus: MutableMap<String, FocusRequester>,
        private val travelModeController: StartupTravelModeToggleController,
        private val accountRefreshScope: CoroutineScope,
        private val profileSubscriptionLoading: Boolean,
        private val accountVerifyingState: MutableState<Boolean>,
    ) {
        /**
         * Content is a LazyItemScope extension, so it can only be called from inside a lazy list
         * item block.
         */
        @Composable
        fun LazyItemScope.Content(index: Int) {
                    // index must be within items, so the lazy list must be built with the same
                    // list size; otherwise this throws.
                    val p = items[index]
                    // row supplies principal, which becomes the card's name, and secondaire, which
                    // becomes the optional detail line.
                    val row = subscriptionLabels.subscriptionLabelFor(p)
                    Column(Modifier.fillMaxWidth()) {
                        // The card gets a copy of p with its name replaced, so p itself stays
                        // unchanged. The card is selected only when p.id equals badgeLoadedId.
                        // Only the row at index 0 is attached to first.
                        SubscriptionShowcaseCard(
                            subscription = p.copy(name = row.principal),
                            selected = p.id == badgeLoadedId,
                            compact = false,
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (index == 0) Modifier.focusRequester(first) else Modifier)
                                .onFocusChanged(
                                    remember(scope, listState, index) {
                                        // The listener is remembered per scope, listState and
                                        // index, so a new instance is made only when one of these
                                        // changes.
                                        OnFocusChangedListener(scope = scope, listState = listState, index = index)
                                    },
                                ),
                            dimmed = false,
                            onClick = SubscriptionCardClick,
                        )
                        // Null, empty or whitespace-only detail text (for example "  ") adds no
                        // Text at all.
                        row.secondaire?.takeIf { it.isNotBlank() }?.let { detail ->
                            Text(
                                text = detail,
                                modifier = Modifier.padding(start = 10.dp, top = 1.dp),
                                color = Color(0xFF9AA8C7),
                                fontSize = 9.5.sp,
                                maxLines = 1,
                            )
                        }
                        // Eligibility is checked on every composition. An ineligible playlist gets
                        // no toggle and no travelRowFocus entry.
                        if (travelModeEligible(p)) {
                            Spacer(Modifier.height(3.dp))
                            // One requester per playlist id; a row whose id changes gets a fresh
                            // requester.
                            val travelFocusRequester = remember(p.id) { FocusRequester() }
                            // Register this row's focus target so the dialog can move focus to it.
                            DisposableEffect(p.id, travelFocusRequester) {
                                // Overwrites any earlier requester stored under the same id, so
                                // the latest registration wins.
                                travelRowFocus[p.id] = travelFocusRequester
                                onDispose {
                                    // The identity check means an older registration's disposal
                                    // cannot remove a newer requester stored under the same id.
                                    if (travelRowFocus[p.id] === travelFocusRequester) {
                                        travelRowFocus.remove(p.id)
                                    }
                                }
                            }
                            // busy is true only while the controller's busyPlaylistId matches this
                            // playlist. focusEnabled follows the current accountVerifyingState
                            // value.
                            StartupSubscriptionTravelModeRow(
                                subscription = p,
                                busy = travelModeController.busyPlaylistId == p.id,
                                focusEnabled = accountVerifyingState.value,
                                modifier = Modifier
                                    .padding(start = 10.dp)
                                    .focusRequester(travelFocusRequester),
                                onClick = remember(p, travelModeController, accountRefreshScope, profileSubscriptionLoading) {
                                    // The same action is reused until p, the controller, the
                                    // refresh scope or the loading flag changes. It receives the
                                    // state holder itself, not a snapshot of its value.
                                    TravelModeToggleAction(
                                        pl = p,
                                        travelModeController = travelModeController,
                                        accountRefreshScope = accountRefreshScope,
                                        profileSubscriptionLoading = profileSubscriptionLoading,
                                        accountVerifying = accountVerifyingState,
                                    )
                                },
                            )
                        }
                    }
        }
    }
