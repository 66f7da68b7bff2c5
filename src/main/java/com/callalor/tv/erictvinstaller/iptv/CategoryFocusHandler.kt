/*
 * Handles focus changes on one category item: on gaining focus it marks the item as hovered, shows
 * the group's preview poster at once, and schedules a details load 300 ms later. On losing focus
 * it clears any long-press in progress. The one-element array detailsLoadJobRef holds the pending
 * load job, and each new focus cancels the job stored there before scheduling its own.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** onFocusChanged d'une catégorie : survol + aperçu du groupe, détails chargés après 300 ms. */
internal class CategoryFocusHandler(
    private val idx: Int,
    private val detailsLoadJobRef: Array<Job?>,
    private val groupPreviews: Map<String, PosterEntry>,
    private val groupName: String,
    private val scope: CoroutineScope,
    private val catFocused: MutableState<Boolean>,
    private val hoveredGroupIndex: MutableState<Int>,
    private val focusedEntry: MutableState<PosterEntry?>,
    private val latestOnFocusedLoadDetailsState: State<((PosterEntry, (PosterEntry) -> Unit) -> Unit)?>,
    private val catOkDownAt: MutableState<Long?>,
    private val catLongPressTriggered: MutableState<Boolean>,
    private val catLongPressJob: MutableState<Job?>,
) : (FocusState) -> Unit {

    override fun invoke(state: FocusState) {
        catFocused.value = state.isFocused
        if (state.isFocused) {
            hoveredGroupIndex.value = idx
            // Cancelling the previous pending load means that moving quickly across categories
            // only loads details where focus stays for at least 300 ms.
            detailsLoadJobRef[0]?.cancel()
            detailsLoadJobRef[0] = null
            val legacyPreview = groupPreviews[groupName]
            if (legacyPreview != null) focusedEntry.value = legacyPreview
            // If the group has no preview, no load is scheduled and focusedEntry keeps its
            // previous value.
            val toLoad = legacyPreview
            if (toLoad != null) {
                detailsLoadJobRef[0] = scope.launch {
                    delay(300)
                    // The State is read only after the delay, so the callback current at that
                    // moment is used, and nothing loads if it is null. The lambda passed in writes
                    // the updated entry back into focusedEntry.
                    latestOnFocusedLoadDetailsState.value?.invoke(toLoad) { updated -> focusedEntry.value = updated }
                }
            }
        } else {
            // All three long-press fields are reset together, so the next focus starts with no
            // pressed time, no triggered flag and no running timer.
            catOkDownAt.value = null
            catLongPressTriggered.value = false
            catLongPressJob.value?.cancel()
            catLongPressJob.value = null
        }
    }
}
