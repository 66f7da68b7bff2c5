/*
 * Points the hero panel's focused entry at the hovered group's preview or fallback entry. When
 * nothing is focused, either entry fills the gap. Otherwise the entry is replaced only when
 * heroSyncedForGroup differs from hoveredGroupIndex, and that index is stored afterwards so later
 * calls for the same group leave focus alone. Only the fallback path queues a details load.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Keeps the hero panel aligned with the hovered group when nothing is focused yet or when the group changes.
 */
internal fun heroFallbackSyncEffect(
    hoveredGroupPreview: PosterEntry?,
    hoveredGroupFallback: PosterEntry?,
    heroSyncedForGroup: MutableIntState,
    hoveredGroupIndex: MutableState<Int>,
    focusedEntry: MutableState<PosterEntry?>,
    latestOnFocusedLoadDetailsState: State<(PosterEntry, (PosterEntry) -> Unit) -> Unit>,
    detailsLoadJobRef: Array<Job?>,
    scope: CoroutineScope,
) {
    val groupPreviewEntry = hoveredGroupPreview
    val groupFallbackEntry = hoveredGroupFallback
    // Example: synced 2 and hovered 3 gives true; after syncing to 3, the next call with hover 3
    // gives false.
    val groupSelectionChanged = heroSyncedForGroup.intValue != hoveredGroupIndex.value
    when {
        // An empty focus is filled even when the group has not changed; if both entries are null,
        // nothing changes.
        focusedEntry.value == null -> {
            when {
                groupPreviewEntry != null -> {
                    focusedEntry.value = groupPreviewEntry
                    heroSyncedForGroup.intValue = hoveredGroupIndex.value
                }
                groupFallbackEntry != null -> {
                    focusedEntry.value = groupFallbackEntry
                    heroSyncedForGroup.intValue = hoveredGroupIndex.value
                    queueFallbackHeroDetails(
                        latestOnFocusedLoadDetailsState,
                        detailsLoadJobRef,
                        scope,
                        focusedEntry,
                        groupFallbackEntry,
                    )
                }
            }
        }
        groupSelectionChanged && groupPreviewEntry != null -> {
            focusedEntry.value = groupPreviewEntry
            heroSyncedForGroup.intValue = hoveredGroupIndex.value
        }
        // The preview wins over the fallback. Only the fallback branch also queues a details load
        // for that entry.
        groupSelectionChanged && groupFallbackEntry != null -> {
            focusedEntry.value = groupFallbackEntry
            heroSyncedForGroup.intValue = hoveredGroupIndex.value
            queueFallbackHeroDetails(
                latestOnFocusedLoadDetailsState,
                detailsLoadJobRef,
                scope,
                focusedEntry,
                groupFallbackEntry,
            )
        }
    }
}
